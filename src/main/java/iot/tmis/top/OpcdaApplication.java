/*
 * Starts a Spring Boot context that scans the opcda package, then passes the injected OPC DA
 * driver to the injected SDK App, whose start call runs once the context is ready.
 */
package iot.tmis.top;

import cn.airiot.sdk.App;

import iot.tmis.top.opcda.OpcdaDriverImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * OPC DA application.
 */
@SpringBootApplication(scanBasePackages = "iot.tmis.top.opcda")
public class OpcdaApplication implements CommandLineRunner {
    @Autowired
    private OpcdaDriverImpl driver;

    @Autowired
    private App app;


    public static void main(String[] args) {
        SpringApplication.run(OpcdaApplication.class, args);
    }

    @Override
    public void run(String... args) throws Exception {
        // Runs only after Spring has injected both fields, so the driver handed to the SDK is
        // already wired.
        app.start(driver);
    }
}
