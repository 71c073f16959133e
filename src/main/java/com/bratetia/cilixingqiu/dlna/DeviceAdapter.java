/*
 * Binds DeviceInfo items to the item_audio_device row, showing each device's name and reporting
 * row taps to an optional listener as a data position. Set the listener before rows are bound,
 * because convert only attaches click handlers when one exists.
 */
package com.bratetia.cilixingqiu.dlna;

import android.widget.TextView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.bratetia.cilixingqiu.R;
import com.bratetia.cilixingqiu.dlna.bean.DeviceInfo;

import io.reactivex.annotations.Nullable;

import java.util.List;

/**
 * 搜索列表
 */
public class DeviceAdapter extends BaseQuickAdapter<DeviceInfo, BaseViewHolder> {

    private OnDeviceClickListener listener;

    public DeviceAdapter(@Nullable List<DeviceInfo> data) {
        super(R.layout.item_audio_device, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, DeviceInfo item) {
        // Subtracting the header count turns the layout position into an index into the data list,
        // and the lambda below captures this value when the row is bound.
        int position = helper.getLayoutPosition()-getHeaderLayoutCount();
        TextView deviceName = helper.getView(R.id.device_name);
        if (item.getName() != null) {
            deviceName.setText(item.getName());
        } else {
            // The text is cleared explicitly because a recycled row could still show the previous
            // device's name.
            deviceName.setText("");
        }

        if (listener != null) {
            helper.getView(R.id.layout).setOnClickListener(view -> listener.onClick(position));
        }
    }

    public void setListener(OnDeviceClickListener listener) {
        this.listener = listener;
    }

    public interface OnDeviceClickListener {
        void onClick(int position);
    }

}
