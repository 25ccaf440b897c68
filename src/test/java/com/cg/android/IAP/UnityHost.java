/*
 * Replays the calls file against one plug-in instance. It echoes each call as "> line" and each
 * non-void result as "= value", so these interleave with the UnitySendMessage lines the stub
 * player prints.
 */
package com.cg.android.IAP;

import android.app.Activity;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays the Unity game's part. It reads a calls file (-Dcalls=FILE), one call a line,
 * "Method" or "Method argument", and calls the plug-in's public methods by name, as the game does through JNI.
 * Run: mvn -q test -Dtest=UnityHost [-Dcalls=FILE] [-Dbilling.catalogue=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {
    @Test
    public void play() throws Exception {
        GooglePlayIAP iap = GooglePlayIAP.getInstance(Robolectric.buildActivity(Activity.class).setup().get());
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "src/test/resources/calls.txt")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            // Splitting at the first space only keeps any spaces in the argument: "QueryProducts
            // {"items": []}" yields the method QueryProducts and the whole JSON.
            String[] call = line.split(" ", 2);
            System.out.println("> " + line);
            // Only public methods that take nothing or a single String can be called; any other
            // name or signature throws NoSuchMethodException and ends the run.
            Method method = call.length == 1
                    ? GooglePlayIAP.class.getMethod(call[0])
                    : GooglePlayIAP.class.getMethod(call[0], String.class);
            Object result = call.length == 1 ? method.invoke(iap) : method.invoke(iap, call[1]);
            if (method.getReturnType() != void.class) {
                System.out.println("= " + result);
            }
        }
    }
}
