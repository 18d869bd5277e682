/*
 * Groups the settings, tags and commands that either a model or a single device carries;
 * Device.updateConfig builds a new one from the two.
 */
package iot.tmis.top.opcda.models;

import java.util.List;

/**
 * 模型或设备的配置: 属性, 数据点, 指令
 */
public class DeviceConfig {
    private Settings settings;
    private List<Tag> tags;
    private List<Command> commands;

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    public List<Tag> getTags() {
        return tags;
    }

    public void setTags(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Command> getCommands() {
        return commands;
    }

    public void setCommands(List<Command> commands) {
        this.commands = commands;
    }
}
