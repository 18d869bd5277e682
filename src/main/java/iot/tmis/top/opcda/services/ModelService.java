/*
 * Turns configured models into a flat list of devices and then groups those devices by connection.
 * models2devices gives each device its model's configuration, falls back to a default interval,
 * applies the item-id prefix and records the owning model id. devices2ClientSettings then builds
 * one ClientSetting per connection key from that list.
 */
package iot.tmis.top.opcda.services;

import iot.tmis.top.opcda.models.ClientSetting;
import iot.tmis.top.opcda.models.Device;
import iot.tmis.top.opcda.models.Model;
import iot.tmis.top.opcda.models.Op;
import iot.tmis.top.opcda.models.Tag;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.util.StringUtils;

public class ModelService {

    /**
     * Interval applied when a model's settings carry none.
     */
    private static final float DEFAULT_INTERVAL = 5;

    /**
     * 一个model对应多个device
     * @param models
     * @return
     * @throws Exception
     */
    public static List<Device> models2devices(List<Model> models) throws Exception {
        // Only an empty list throws; models without devices are skipped, so a non-empty input can
        // still give an empty result.
        if(models.isEmpty()){
            throw new Exception("models2devices异常,models长度为0");
        }
        List<Device> deviceList = new ArrayList<>();
        for(Model model: models){
            if(null == model.getDevices() || model.getDevices().isEmpty()){
                continue;
            }
            for(Device device: model.getDevices()){
                // The default is written into the model's own settings, so it is set once and
                // every later device of that model sees it.
                if(null == model.getDeviceConfig().getSettings().getInterval()){
                    model.getDeviceConfig().getSettings().setInterval(DEFAULT_INTERVAL);
                }
                device.updateConfig(model.getDeviceConfig());
                // Runs after updateConfig, so the prefix is read from the device's config after
                // the model config has been applied.
                addPrefix4Identifiers(device);
                device.getDeviceConfig().getSettings().setModel(model.getId());
                deviceList.add(device);
            }
        }
        return deviceList;
    }

    //tag items id 添加prefix
    private static void addPrefix4Identifiers(Device device) {
        // StringUtils.isEmpty is true for null or "", and in that case the tag list is left as it
        // is.
        String prefix = device.getDeviceConfig().getSettings().getItemPrefixName();
        if(!StringUtils.isEmpty(prefix)){
            device.getDeviceConfig().setTags(addTagPrefix(device.getDeviceConfig().getTags(), prefix));
        }
    }
    public static List<Tag> addTagPrefix(List<Tag> tags, String prefix){
        // A whitespace-only prefix trims to empty and returns the same list instance rather than a
        // copy.
        String trimmedPrefix = (Optional.ofNullable(prefix).orElse("")).trim();
        if(trimmedPrefix.isEmpty()) {
            return tags;
        }
        return tags.stream().map( tag -> {
            // Example: prefix " Chan1. " trims to "Chan1.", so item id "Temp" becomes "Chan1.Temp"
            // on a new Tag.
            Tag newTag = new Tag(tag);
            newTag.setItemId(trimmedPrefix + newTag.getItemId());
            return newTag;
        }).collect(Collectors.toList());
    }
    /**
     * Same trimming and copy rules as addTagPrefix, applied to Op items through Op's copy
     * constructor.
     */
    public static List<Op> addOpPrefix(List<Op> ops, String prefix){
        String trimmedPrefix = (Optional.ofNullable(prefix).orElse("")).trim();
        if(trimmedPrefix.isEmpty()){
            return ops;
        }
        return ops.stream().map( op -> {
            Op newOp = new Op(op);
            newOp.setItemId(trimmedPrefix + newOp.getItemId());
            return newOp;
        }).collect(Collectors.toList());
    }

    /**
     * 将同一连接信息下的device归类一块
     * @param devices
     * @return
     */
    public static Map<String, ClientSetting> devices2ClientSettings(List<Device> devices) {
        Map<String, ClientSetting> ret = new HashMap<>();
        for(Device device: devices){
            // Devices with equal connection keys share one entry; the first such device supplies
            // the ClientSetting's settings, and later devices are only appended to its device list
            // in input order.
            String key = device.getDeviceConfig().getSettings().connectionKey();
            if(!ret.containsKey(key)){
                ret.put(key, new ClientSetting(new ArrayList<>(),device.getDeviceConfig().getSettings()));
            }
            ret.get(key).getDevices().add(device);
        }
        return ret;
    }
}
