package cn.airiot.sdk;

import cn.airiot.sdk.driver.DriverApp;
import cn.airiot.sdk.driver.data.DataSender;
import cn.airiot.sdk.driver.grpc.Debug;
import cn.airiot.sdk.driver.listener.BatchCmd;
import cn.airiot.sdk.driver.listener.Cmd;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.autoconfigure.AutoConfiguration;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ResolvableType;

/**
 * Stand-in for the AirIoT SDK's Spring Boot starter and the platform behind it, which can't be had here.
 * Registers {@link App} and {@link DataSender}; where a {@link DriverApp} bean exists, starts it with the
 * {@code DriverConfig} of the JSON file {@code airiot.driver-config}, then hands it the commands typed on
 * standard input, one a line ({@code airiot.console=false} reads none). Everything sent is printed as a JSON line.
 */
@AutoConfiguration
public class Platform {
    static final Gson GSON = new Gson();

    public interface Command {
        Object apply(String arg) throws Exception;
    }

    @Bean
    @ConditionalOnMissingBean
    public App app(@Value("${airiot.models:stubs/models.json}") String modelsFile,
                   @Value("${airiot.console:true}") boolean console) {
        return new App(modelsFile, console);
    }

    @Bean
    @ConditionalOnMissingBean
    public DataSender dataSender() {
        return new DataSender();
    }

    @Bean
    @ConditionalOnBean(DriverApp.class)
    @SuppressWarnings({"rawtypes", "unchecked"})
    public ApplicationRunner driverRunner(DriverApp driver,
                                          @Value("${airiot.driver-config:stubs/driver-config.json}") String configFile,
                                          @Value("${airiot.console:true}") boolean console) {
        return args -> {
            ResolvableType[] types = ResolvableType.forClass(DriverApp.class, driver.getClass()).getGenerics();
            Type cmd = TypeToken.getParameterized(Cmd.class, types[1].getType()).getType();
            Type batchCmd = TypeToken.getParameterized(BatchCmd.class, types[1].getType()).getType();
            Type tagCmd = TypeToken.getParameterized(Cmd.class, types[2].getType()).getType();
            try {
                driver.start(GSON.fromJson(read(configFile), types[0].getType()));
            } catch (Exception e) {
                print("error", "start: " + e);
            }
            if (!console) {
                return;
            }
            Map<String, Command> commands = new LinkedHashMap<>();
            commands.put("run", arg -> driver.run(GSON.fromJson(arg, cmd)));
            commands.put("batchRun", arg -> driver.batchRun(GSON.fromJson(arg, batchCmd)));
            commands.put("writeTag", arg -> driver.writeTag(GSON.fromJson(arg, tagCmd)));
            commands.put("schema", arg -> driver.schema());
            commands.put("debug", arg -> driver.debug(new Debug(arg)));
            commands.put("stop", arg -> {
                driver.stop();
                return "ok";
            });
            console(commands);
        };
    }

    static String read(String file) throws IOException {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    public static void print(String kind, Object value) {
        JsonObject line = new JsonObject();
        line.add(kind, GSON.toJsonTree(value));
        System.out.println(line);
    }

    static void console(Map<String, Command> commands) {
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.trim().isEmpty()) {
                        continue;
                    }
                    String[] words = line.trim().split("\\s+", 2);
                    Command command = commands.get(words[0]);
                    try {
                        if (command == null) {
                            print("error", "commands: " + commands.keySet());
                        } else {
                            print("answer", command.apply(words.length > 1 ? words[1] : ""));
                        }
                    } catch (Exception e) {
                        print("error", e.toString());
                    }
                }
            } catch (IOException e) {
                print("error", e.toString());
            }
        }, "platform-console");
        reader.start();
    }
}
