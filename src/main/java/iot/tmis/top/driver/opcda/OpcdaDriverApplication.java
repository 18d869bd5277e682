/*
 * Boots the driver as a Spring Boot application, scanning and auto-configuring from this package
 * downward.
 */
package iot.tmis.top.driver.opcda;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class OpcdaDriverApplication {

    public static void main(String[] args) {
        SpringApplication.run(OpcdaDriverApplication.class, args);
    }

}
