package iot.tmis.top.driver.opcda.models;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.springframework.util.CollectionUtils;

public class Config {
    private List<Tag> tags;
    private List<Command> commands;
    private Settings settings;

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

    public Settings getSettings() {
        return settings;
    }

    public void setSettings(Settings settings) {
        this.settings = settings;
    }

    /**
     * \u5408\u5e76 target \u4e2d\u7684\u914d\u7f6e\u5b57\u6bb5
     * \u5f53tags\u7684id\u76f8\u540c\u65f6, \u5ffd\u7565\u4e4b, tag\u662f\u552f\u4e00\u7684\uff0c\u4e0d\u80fd\u4fee\u6539
     * @param target \u65b0\u7684\u914d\u7f6e
     */
    public void merge(Config target) {
        if (target == null) {
            return;
        }
        if (this.settings == null) {
            this.settings = target.getSettings();
        } else if (target.getSettings() != null) {
            this.settings.merge(target.getSettings());
        }
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        if (CollectionUtils.isEmpty(this.tags)) {
            this.tags = target.getTags() == null ? Collections.emptyList() : target.getTags();
        }

        if (!CollectionUtils.isEmpty(target.getTags())) {
            Set<String> tagIds = this.tags.stream().map(Tag::getId).collect(Collectors.toSet());
            for (Tag tag : target.getTags()) {
                if (tagIds.contains(tag.getId())) {
                    continue;
                }
                tagIds.add(tag.getId());
                this.tags.add(tag);
            }
        }
    }

    @Override
    public String toString() {
        return "Config{" +
                "tags=" + tags +
                ", commands=" + commands +
                ", settings=" + settings +
                '}';
    }
}
