// Stand-in for the shipped build's string decoder: it decodes nothing and returns its argument unchanged.
package com.dorbefen.tslocationmanager;

public class Application {

    public static String pHoAlGjqF(String value) {
        return value;
    }
}
