/*
 * Keeps a list of viewed ListBean items as one JSON array under key "cache" in the "bean"
 * SharedPreferences file, capped at the newest 100. addToCache parses an item, clears its
 * download, click, copy and collection flags, marks it cached and appends it unless an entry with
 * the same non-empty hash is already stored. getCachedBean loads the same array and looks for an
 * entry equal to the incoming item in every field except magnet URL, image URL, brief and hash. It
 * returns that stored entry, or the new item marked not cached. Both methods reread and reparse
 * the whole array on every call.
 */
package com.bratetia.cilixingqiu.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.bratetia.cilixingqiu.app.MyApplication;
import com.bratetia.cilixingqiu.spider.entry.ListBean;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class BeanCache {

    //保存每次看过的磁力
    public static void addToCache(String beanJson) {
        ListBean bean = new Gson().fromJson(beanJson, ListBean.class);
        // An empty hash only logs the item and nothing is stored. A null hash is not caught here
        // and takes the storing branch.
        if("".equals(bean.getHash())){
            Log.i("download_action",new Gson().toJson(bean));
        }else{
            List<ListBean> beanList = new ArrayList<>();

            SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
            String cacheJson = sp.getString("cache","");
            // A missing key yields "" and skips loading. A stored value that parses to null is
            // also skipped, which leaves beanList empty.
            if(!"".equals(cacheJson)  && new Gson().fromJson(cacheJson,new TypeToken<List<ListBean>>(){}.getType()) != null) {
                beanList.addAll(new Gson().fromJson(cacheJson,new TypeToken<List<ListBean>>(){}.getType()));
            }

            // Flags are reset so stored entries differ only in content. getCachedBean sets the
            // same values on its input so that its JSON comparison can match.
            bean.setDownload(false);
            bean.setClick(false);
            bean.setCopy(false);
            bean.setCollection(false);
            bean.setCache(true);

            // Set to 1 when any stored entry has the same non-empty hash. A duplicate is never
            // re-added or moved, so the list keeps first-seen order.
            int duplicate = 0;
            for(int i = 0 ; i <beanList.size(); i ++){
                if(!"".equals(beanList.get(i).getHash())&&beanList.get(i).getHash().equals(bean.getHash())){
                    duplicate = 1;
                }
            }
            if(duplicate != 1){
                beanList.add(bean);
                String saveString;
                //如果超过100条，就移除掉一些
                if(beanList.size()>100){
                    // Only the newest 100 entries are written; the oldest ones go.
                    saveString = new Gson().toJson(beanList.subList(beanList.size()-100,beanList.size()));
                }else{
                    saveString = new Gson().toJson(beanList);
                }
                // apply() writes to disk asynchronously, but later reads of the same preferences
                // already see the new string.
                SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE).edit();
                editor.putString("cache",saveString);
                editor.apply();
            }
        }
    }


    //获取列表中已经看过的磁力
    public static ListBean getCachedBean(String beanJson) {
        // The incoming item gets the same flag values addToCache stores, so an unchanged entry
        // serializes identically apart from the fields overwritten below.
        ListBean bean = new Gson().fromJson(beanJson, ListBean.class);
        List<ListBean> beanList = new ArrayList<>();
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
        String cacheJson = sp.getString("cache","");
        if(!"".equals(cacheJson)  && new Gson().fromJson(cacheJson,new TypeToken<List<ListBean>>(){}.getType()) != null) {
            beanList.addAll(new Gson().fromJson(cacheJson,new TypeToken<List<ListBean>>(){}.getType()));
        }
        int matchIndex = -1;

        bean.setDownload(false);
        bean.setClick(false);
        bean.setCopy(false);
        bean.setCollection(false);
        bean.setCache(true);

        // Each cached copy takes the new magnet URL, image URL, brief and hash, so only the
        // remaining fields decide a match. These edits touch the in-memory copies only.
        for(int i = 0 ; i <beanList.size(); i ++){
            //hash信息和封面还是用新得到的
            beanList.get(i).setMagnetUrl(bean.getMagnetUrl());
            beanList.get(i).setImageUrl(bean.getImageUrl());
            beanList.get(i).setBrief(bean.getBrief());
            beanList.get(i).setHash(bean.getHash());
            //其余信息进行对比，如果已经存在了这条记录，则返回一条完整的信息
            if(new Gson().toJson(beanList.get(i)).equals(new Gson().toJson(bean))){
                matchIndex = i;
            }
        }
        if(matchIndex == -1) {
            //没有匹配到缓存记录，返回新解析的数据并标记为未缓存
            bean.setCache(false);
            return bean;
        }else{
            // The array is parsed again so the returned entry keeps its stored magnet URL, image,
            // brief and hash rather than the values copied in above.
            return Objects.requireNonNull(new Gson().<List<ListBean>>fromJson(cacheJson,new TypeToken<List<ListBean>>(){}.getType())).get(matchIndex);
        }

    }









}
