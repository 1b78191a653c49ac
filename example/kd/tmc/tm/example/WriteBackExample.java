/*
 * The application platform's part, in short: loads a data set into the stand-in store, calls one
 * write-back service with the request's parameter, and prints "ok" or the refusal, then the data
 * set as it stands after the call.
 * Usage: WriteBackExample <data.json> <request.json>
 */
package kd.tmc.tm.example;

import java.io.File;
import java.util.List;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.cfg.JsonNodeFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.MemoryStore;
import kd.tmc.fbp.service.paywriteback.PayBillWriteBackParam;
import kd.tmc.fbp.service.recwriteback.AbstractRecBillWriteBackService;
import kd.tmc.fbp.service.recwriteback.RecBillWriteBackParam;
import kd.tmc.tm.service.BizBillWriteBackExchangeBillService;
import kd.tmc.tm.service.paywriteback.AbstractSettlePayBillWriteBackService;

public class WriteBackExample {
    private static final ObjectMapper MAPPER = new ObjectMapper().enable(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS)
            .configure(JsonNodeFeature.STRIP_TRAILING_BIGDECIMAL_ZEROES, false);

    public static void main(String[] args) throws Exception {
        // data set: entity name -> rows
        MAPPER.readTree(new File(args[0])).fields().forEachRemaining(entity ->
                entity.getValue().forEach(row -> MemoryStore.add(toObject(entity.getKey(), row))));

        // request: the service's class name and its parameter, in the type that its execute takes
        JsonNode request = MAPPER.readTree(new File(args[1]));
        Object service = Class.forName(request.get("service").asText()).getDeclaredConstructor().newInstance();
        JsonNode param = request.get("param");
        try {
            if (service instanceof AbstractRecBillWriteBackService) {
                ((AbstractRecBillWriteBackService) service).execute(MAPPER.convertValue(param, new TypeReference<List<RecBillWriteBackParam>>() { }));
            } else if (service instanceof AbstractSettlePayBillWriteBackService) {
                ((AbstractSettlePayBillWriteBackService) service).execute(MAPPER.convertValue(param, new TypeReference<List<PayBillWriteBackParam>>() { }));
            } else {
                // a list of maps: operate, info (the exchange bill), targetpk, buyamount, sellamount
                ((BizBillWriteBackExchangeBillService) service).execute(toValue(param));
            }
            System.out.println("ok");
        } catch (KDBizException e) {
            System.out.println(e.getMessage());
        }
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(MemoryStore.all()));
    }

    /**
     * An object is a reference, an array an entry; a whole number is a Long, another number a
     * BigDecimal.
     */
    private static Object toValue(JsonNode node) {
        if (node.isObject()) {
            return toObject(null, node);
        }
        if (node.isArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            node.forEach(row -> rows.add(toObject(null, row)));
            return rows;
        }
        if (node.isIntegralNumber()) {
            return node.longValue();
        }
        if (node.isNumber()) {
            return node.decimalValue();
        }
        return node.isNull() ? null : node.asText();
    }

    private static DynamicObject toObject(String entity, JsonNode node) {
        DynamicObject object = new DynamicObject(entity);
        node.fields().forEachRemaining(property -> object.set(property.getKey(), toValue(property.getValue())));
        return object;
    }
}
