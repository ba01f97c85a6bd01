package app.syratra.ess;

import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

import standin.BleDeviceStandIn;
import standin.Person;

/** The main screen after Scan, beside the device stand-in loaded from one of stubs/' input files. */
class Connection {
    final Properties input = new Properties();
    final BleDeviceStandIn device;
    final ActivityController<MainActivity> controller;
    final MainActivity main;

    Connection(String file) throws IOException {
        try (Reader reader = new FileReader("stubs/" + file + ".properties")) {
            input.load(reader);
        }
        Person.allowAll();
        device = new BleDeviceStandIn(input);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        Person.tap(main, R.id.btnScan);
    }

    /** Connects with the file's address and style and waits for the reading to show part. */
    String connect(String part) throws InterruptedException {
        connect(input.getProperty("address"), input.getProperty("style"));
        return Person.waitFor(main, R.id.textReading, part);
    }

    void connect(String address, String style) {
        Person.type(main, R.id.editAddress, address);
        Person.type(main, R.id.editStyle, style);
        Person.tap(main, R.id.btnConnect);
    }

    /** Taps Read or Write with register and value, and returns the result once it came. */
    String setting(int button, String register, String value) throws InterruptedException {
        Person.type(main, R.id.editRegister, register);
        Person.type(main, R.id.editValue, value);
        Person.tap(main, button);
        return Person.waitFor(main, R.id.textResult, t -> !t.contains("sending"));
    }

    String text(int id) {
        return Person.text(main, id);
    }

    void close() {
        controller.pause().stop().destroy();
    }
}
