/*
 * Holds a device's tags, commands and connection settings. merge folds a newer Config into this
 * one, handling settings and tags only and leaving commands as they are.
 */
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
     * 合并 target 中的配置字段
     * 当tags的id相同时, 忽略之, tag是唯一的，不能修改
     * @param target 新的配置
     */
    public void merge(Config target) {
        // A null target leaves this config unchanged.
        if (target == null) {
            return;
        }
        // When this config has no settings, it takes the target's Settings object itself;
        // otherwise the field-level merge is left to Settings.merge.
        if (this.settings == null) {
            this.settings = target.getSettings();
        } else if (target.getSettings() != null) {
            this.settings.merge(target.getSettings());
        }
        if (this.tags == null) {
            this.tags = new ArrayList<>();
        }
        // An empty tag list is replaced by the target's own list object, so both configs then
        // share one list. The loop below then finds every id already present and adds nothing.
        if (CollectionUtils.isEmpty(this.tags)) {
            this.tags = target.getTags() == null ? Collections.emptyList() : target.getTags();
        }

        if (!CollectionUtils.isEmpty(target.getTags())) {
            // Ids already held win, and later duplicates inside the target are skipped too.
            // Example: own ids {a,b} with target [b,c,c] gives [a,b,c], and the target's b is
            // ignored.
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
