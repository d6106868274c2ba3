package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.plugin.AbstractFormPlugin;

/** Stand-in of the Cosmic platform: a toolbar; its item clicks go to the plug-ins that listen. */
public class Toolbar extends Control {
    private final List<AbstractFormPlugin> itemClickListeners = new ArrayList<>();

    public Toolbar(String key) {
        super(key);
    }

    public void addItemClickListener(AbstractFormPlugin listener) {
        itemClickListeners.add(listener);
    }

    public List<AbstractFormPlugin> getItemClickListeners() {
        return itemClickListeners;
    }

    @Override
    public void clearListeners() {
        itemClickListeners.clear();
    }
}
