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

/**
 * Keeps viewed ListBeans as one JSON array under key "cache" in the "bean" preferences file;
 * entries are matched by hash.
 */
public class BeanCache {

    //保存每次看过的磁力
    public static void addToCache(String listBean) {
        ListBean b = new Gson().fromJson(listBean, ListBean.class);
        // A bean with an empty hash cannot be matched by hash, so it is only logged and never
        // stored.
        if("".equals(b.getHash())){
            Log.i("download_action",new Gson().toJson(b));
        }else{
            List<ListBean> beanList = new ArrayList<>();

            SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
            String cacheList = sp.getString("cache","");
            // Gson returns null for the literal "null", so the parsed list is checked before
            // addAll.
            if(!"".equals(cacheList)  && new Gson().fromJson(cacheList,new TypeToken<List<ListBean>>(){}.getType()) != null) {
                beanList.addAll(new Gson().fromJson(cacheList,new TypeToken<List<ListBean>>(){}.getType()));
            }

            // Every stored entry gets the same flag values; getCachedBean sets the same values
            // before it compares JSON.
            b.setDownload(false);
            b.setClick(false);
            b.setCopy(false);
            b.setCollection(false);
            b.setCache(true);

            int flag = 0;
            for(int i = 0 ; i <beanList.size(); i ++){
                // Entries with an empty hash never count as duplicates; if the hash is already
                // stored, nothing is written.
                if(!"".equals(beanList.get(i).getHash())&&beanList.get(i).getHash().equals(b.getHash())){
                    flag = 1;
                }
            }
            if(flag != 1){
                beanList.add(b);
                String saveString;
                //如果超过100条，就移除掉一些
                if(beanList.size()>100){
                    // Only the newest 100 entries are written; the oldest ones go.
                    saveString = new Gson().toJson(beanList.subList(beanList.size()-100,beanList.size()));
                }else{
                    saveString = new Gson().toJson(beanList);
                }
                SharedPreferences.Editor editor = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE).edit();
                editor.putString("cache",saveString);
                editor.apply();
            }
        }
    }


    //获取列表中已经看过的磁力
    public static ListBean getCachedBean(String bean) {
        // Returns the stored entry that matches this bean, or the parsed bean itself with cache
        // set to false when none matches.
        ListBean b = new Gson().fromJson(bean, ListBean.class);
        List<ListBean> beanList = new ArrayList<>();
        SharedPreferences sp = MyApplication.getContext().getSharedPreferences("bean",Context.MODE_PRIVATE);
        String cacheList = sp.getString("cache","");
        if(!"".equals(cacheList)  && new Gson().fromJson(cacheList,new TypeToken<List<ListBean>>(){}.getType()) != null) {
            beanList.addAll(new Gson().fromJson(cacheList,new TypeToken<List<ListBean>>(){}.getType()));
        }
        int num = -1;

        b.setDownload(false);
        b.setClick(false);
        b.setCopy(false);
        b.setCollection(false);
        b.setCache(true);

        // The fresh magnet, image, brief and hash are copied onto each cached entry, so the JSON
        // comparison only covers the remaining fields, including the flags set above. If several
        // entries match, the last index wins.
        for(int i = 0 ; i <beanList.size(); i ++){
            //hash信息和封面还是用新得到的
            beanList.get(i).setMagnetUrl(b.getMagnetUrl());
            beanList.get(i).setImageUrl(b.getImageUrl());
            beanList.get(i).setBrief(b.getBrief());
            beanList.get(i).setHash(b.getHash());
            //其余信息进行对比，如果已经存在了这条记录，则返回一条完整的信息
            if(new Gson().toJson(beanList.get(i)).equals(new Gson().toJson(b))){
                num = i;
            }
        }
        if(num == -1) {
            //没有匹配到缓存记录，返回新解析的数据并标记为未缓存
            b.setCache(false);
            return b;
        }else{
            // The list is parsed again, so the returned entry keeps its stored magnet, image,
            // brief and hash, not the values copied in the loop.
            return Objects.requireNonNull(new Gson().<List<ListBean>>fromJson(cacheList,new TypeToken<List<ListBean>>(){}.getType())).get(num);
        }

    }









}
