package cn.airiot.sdk;

import com.alibaba.fastjson.JSON;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the AirIoT SDK (older version), which no registry serves, playing the platform's part:
 * {@link #start} hands the driver the models of a JSON file, then the commands typed on standard input;
 * points and logs are printed as JSON lines.
 */
public class App {
    private final String modelsFile;
    private final boolean console;

    public App(String modelsFile, boolean console) {
        this.modelsFile = modelsFile;
        this.console = console;
    }

    public void start(DriverInf driver) {
        try {
            driver.start(this, models());
        } catch (Exception e) {
            Platform.print("error", "start: " + e);
        }
        if (!console) {
            return;
        }
        Map<String, Platform.Command> commands = new LinkedHashMap<>();
        commands.put("run", arg -> {
            String[] words = arg.split("\\s+", 2);
            driver.run(this, words[0], JSON.parse(words[1]));
            return "ok";
        });
        commands.put("writeTag", arg -> {
            String[] words = arg.split("\\s+", 2);
            driver.writeTag(this, words[0], JSON.parse(words[1]));
            return "ok";
        });
        commands.put("reload", arg -> {
            driver.reload(this, models());
            return "ok";
        });
        commands.put("schema", arg -> driver.schema(this));
        commands.put("debug", arg -> driver.debug(this, JSON.parse(arg)));
        commands.put("stop", arg -> {
            driver.stop(this);
            return "ok";
        });
        Platform.console(commands);
    }

    private String models() throws Exception {
        return Platform.read(modelsFile);
    }

    public void WritePoints(Point point) {
        Platform.print("point", point);
    }

    public void LogMQError(String id, String msg) {
        log("error", id, msg);
    }

    public void LogMQWarn(String id, String msg) {
        log("warn", id, msg);
    }

    public void LogMQInfo(String id, String msg) {
        log("info", id, msg);
    }

    private void log(String level, String id, String msg) {
        Map<String, String> log = new LinkedHashMap<>();
        log.put("level", level);
        log.put("id", id);
        log.put("msg", msg);
        Platform.print("log", log);
    }
}
