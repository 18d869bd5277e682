/*
 * Declares an empty network model with no fields or behaviour.
 */
package iot.tmis.top.driver.opcda.models;

public class Network {
}
