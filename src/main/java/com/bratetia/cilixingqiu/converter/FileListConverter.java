/*
 * Lets greenDAO keep a FileBean list in one text column by round-tripping it through Gson JSON,
 * with a new Gson for each call.
 */
package com.bratetia.cilixingqiu.converter;

import com.bratetia.cilixingqiu.entry.bean.FileBean;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;

import org.greenrobot.greendao.converter.PropertyConverter;

/**
 * Stores a FileBean list as JSON text.
 */
public class FileListConverter implements PropertyConverter<List<FileBean>, String> {
    @Override
    public List<FileBean> convertToEntityProperty(String databaseValue) {
        // The anonymous TypeToken subclass carries List<FileBean> to Gson so elements come back as
        // FileBean; a null column yields null.
        return new Gson().fromJson(databaseValue, new TypeToken<List<FileBean>>() {
        }.getType());
    }

    @Override
    public String convertToDatabaseValue(List<FileBean> entityProperty) {
        // A null list is written as the text "null", which reads back as null.
        return new Gson().toJson(entityProperty);
    }
}
