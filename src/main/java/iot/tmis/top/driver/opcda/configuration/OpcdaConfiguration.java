/*
 * Registers OpcdaDriverProperties for binding from external configuration; the class itself
 * defines no beans.
 */
package iot.tmis.top.driver.opcda.configuration;

import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Configuration;

@Configuration
@EnableConfigurationProperties(OpcdaDriverProperties.class)
public class OpcdaConfiguration {

}
