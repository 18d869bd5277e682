/*
 * Checks Config.merge, which fills a device's config from its model's.
 */
package iot.tmis.top.driver.opcda.models;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;

import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class ConfigTest {
    private final Gson gson = new Gson();

    private Config config(String json) {
        return gson.fromJson(json, Config.class);
    }

    @Test
    void ownValuesWinAndTagsAreNotDoubled() {
        Config device = config("{settings: {host: 'device', interval: 1}, tags: [{id: 'a', itemid: 'device.A'}]}");
        device.merge(config("{settings: {host: 'model', user: 'opc', interval: 5},"
                + " tags: [{id: 'a', itemid: 'model.A'}, {id: 'b', itemid: 'model.B'}]}"));

        // Values the device sets stay (host, interval 1) and unset ones come from the model (user
        // opc); tags are merged by id, so a keeps device.A and only b is added.
        assertEquals("device", device.getSettings().getHost());
        assertEquals(1.0, device.getSettings().getInterval());
        assertEquals("opc", device.getSettings().getUser());
        assertEquals("device.A,model.B", device.getTags().stream().map(Tag::getItemid).collect(Collectors.joining(",")));
    }

    @Test
    void anEmptyConfigTakesAllOfTheTarget() {
        // An empty Config, with no settings or tags, takes all of the target's.
        Config device = new Config();
        device.merge(config("{settings: {host: 'model'}, tags: [{id: 'a', itemid: 'A'}]}"));
        assertEquals("model", device.getSettings().getHost());
        assertEquals(1, device.getTags().size());

        // A null model config is ignored and leaves the merged tags as they are.
        device.merge(null);
        assertEquals(1, device.getTags().size());
    }
}
