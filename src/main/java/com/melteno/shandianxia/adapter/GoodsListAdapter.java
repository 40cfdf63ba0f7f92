/*
 * Binds a list of goods to rows that show an image, a name, property and unit, an amount and a
 * price. A null list makes the adapter report no rows. setGoodsList swaps the list without
 * redrawing, so notifyDataSetChanged has to follow for the change to show.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.mode.Goods;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Common;

import java.util.List;

public class GoodsListAdapter extends BaseAdapter {
    protected Context mContext;
    protected List<Goods> mGoodsList;
    protected LayoutInflater mInflater;

    public GoodsListAdapter(Context context, List<Goods> goods){
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        mGoodsList = goods;
    }

    @Override
    public int getCount() {
        return mGoodsList == null ? 0 : mGoodsList.size();
    }

    @Override
    public Object getItem(int position) {
        return mGoodsList == null ? null : mGoodsList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, or -1 when there is no list.
        return mGoodsList == null ? -1 : position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        // Views are found once per inflated row and kept in the tag for recycling.
        if(convertView == null){
            convertView = mInflater.inflate(R.layout.goods_list_item, null);

            viewHolder = new ViewHolder();
            viewHolder.icon = (NetworkImageView) convertView.findViewById(R.id.order_detail_list_icon);
            viewHolder.title = (TextView) convertView.findViewById(R.id.order_detail_list_title);
            viewHolder.size = (TextView) convertView.findViewById(R.id.order_detail_list_size);
            viewHolder.count = (TextView) convertView.findViewById(R.id.order_detail_list_count);
            viewHolder.price = (TextView) convertView.findViewById(R.id.order_detail_list_price);

            convertView.setTag(viewHolder);
        }else{
            viewHolder = (ViewHolder) convertView.getTag();
        }

        Goods goods = mGoodsList.get(position);
        String url = Common.getImageUrl(goods.getItemPicUrl(), 0, 0, 90);
        viewHolder.icon.setImageUrl(url, AppController.getInstance().getImageLoader(mContext));
        // The same placeholder shows while the image loads and when loading fails.
        viewHolder.icon.setDefaultImageResId(R.drawable.ic_goods_default);
        viewHolder.icon.setErrorImageResId(R.drawable.ic_goods_default);
        viewHolder.title.setText(goods.getItemName());
        // Both parts must be present to build the size text. Otherwise it is blanked, so a
        // recycled row does not keep the previous goods' size.
        if(goods.getProperty() != null && goods.getUnit() != null) {
            viewHolder.size.setText(goods.getProperty() + "/" + goods.getUnit());
        } else {
            viewHolder.size.setText("");
        }
        viewHolder.count.setText("× " + goods.getBuyAmount());
        // Price is held in hundredths and printed as a float: 1250 shows as ¥ 12.5 and 1200 as ¥
        // 12.0.
        viewHolder.price.setText("¥ " + ((float)goods.getItemPrice()) / 100.0f);

        return convertView;
    }

    public void setGoodsList(List<Goods> goodsList) {
        mGoodsList = goodsList;
    }

    private static class ViewHolder{
        NetworkImageView icon;
        TextView title;
        TextView size;
        TextView count;
        TextView price;
    }
}
