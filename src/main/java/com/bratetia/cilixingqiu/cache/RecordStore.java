/*
 * Stores one RecordBean per title as JSON in a SharedPreferences file named after the list, so
 * each list keeps its own set of saved positions. saveRecord stores title, platform position,
 * source position and num, saveShortRecord stores only title and num, and getRecord reads one
 * back.
 */
package com.bratetia.cilixingqiu.cache;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.spider.entry.RecordBean;

public class RecordStore {
    //存储每个列表的网页位置
    public static void saveRecord(String listName,String title,int platformPosition,int sourcePosition,String num){
        RecordBean recordBean = new RecordBean();
        recordBean.setTitle(title);
        recordBean.setPlatformPosition(platformPosition);
        recordBean.setSourcePosition(sourcePosition);
        recordBean.setNum(num);
        SharedPreferences sharedPreferences= MyApplication.getContext().getSharedPreferences(listName, Context.MODE_PRIVATE);
        // Saving again with the same title overwrites the earlier record. apply() persists
        // asynchronously.
        sharedPreferences.edit().putString(title, new Gson().toJson(recordBean)).apply();
    }

    public static void saveShortRecord(String listName,String title,String num){
        RecordBean recordBean = new RecordBean();
        recordBean.setTitle(title);
        // Platform and source positions are not set here, so this record replaces any full record
        // for the title and carries whatever RecordBean holds by default.
        recordBean.setNum(num);
        SharedPreferences sharedPreferences= MyApplication.getContext().getSharedPreferences(listName, Context.MODE_PRIVATE);
        sharedPreferences.edit().putString(title, new Gson().toJson(recordBean)).apply();
    }

    //获取每个列表的位置
    public static RecordBean getRecord(String listName,String title){
        SharedPreferences sharedPreferences= MyApplication.getContext().getSharedPreferences(listName, Context.MODE_PRIVATE);

        String mRecord = sharedPreferences.getString(title, "");
        // Returns null when no record exists for the title, so callers must check before use.
        if("".equals(mRecord)){
            return null;
        }else{
            return new Gson().fromJson(mRecord,RecordBean.class);
        }
    }

}
