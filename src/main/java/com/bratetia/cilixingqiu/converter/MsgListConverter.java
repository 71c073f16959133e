/*
 * Lets greenDAO keep a list of MsgBean in a single text column as Gson JSON, creating a fresh Gson
 * every time.
 */
package com.bratetia.cilixingqiu.converter;

import com.bratetia.cilixingqiu.spider.entry.Banner.MsgBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a MsgBean list as JSON text.
 */
public class MsgListConverter implements PropertyConverter<List<MsgBean>, String> {
    @Override
    public List<MsgBean> convertToEntityProperty(String databaseValue) {
        // Without the TypeToken the element type would be lost to erasure; with it each element is
        // rebuilt as a MsgBean, and a null column gives null.
        return new Gson().fromJson(databaseValue, new TypeToken<List<MsgBean>>() {
        }.getType());
    }

    @Override
    public String convertToDatabaseValue(List<MsgBean> entityProperty) {
        // Serializes the whole list in order; null becomes the JSON text "null".
        return new Gson().toJson(entityProperty);
    }
}
