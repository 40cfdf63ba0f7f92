/*
 * Binds a list of ShopDetail rows to bind_shop_item views, showing an icon, name, address and
 * phone for each shop. The adapter keeps a reference to the caller's list, not a copy, so the rows
 * shown are whatever that list holds when the list widget next asks after notifyDataSetChanged.
 */
package com.melteno.shandianxia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melteno.shandianxia.R;

import java.util.List;

/**
 * 绑定店铺列表. The list is the fragment's own: it changes it and only calls notifyDataSetChanged.
 */
public class BindShopAdapter extends BaseAdapter {

	private List<ShopDetail> mList;
	private LayoutInflater mLayoutInflater;

	public BindShopAdapter(Context context, List<ShopDetail> list) {
		this.mList = list;
		mLayoutInflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Ids are list positions, so they do not stay with a shop when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Recycled rows reuse the ViewHolder stored as the view's tag, skipping inflation and
		// findViewById; only new rows build one.
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.bind_shop_item, null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.bind_shop_icon);
			holder.name = (TextView) convertView.findViewById(R.id.bind_shop_name);
			holder.address = (TextView) convertView.findViewById(R.id.bind_shop_address);
			holder.phone = (TextView) convertView.findViewById(R.id.bind_shop_phone);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Every field, the icon included, is set on each call, because a recycled view still shows
		// the last shop it held.
		ShopDetail shop = mList.get(position);
		// shopType 1 是淘宝店铺
		holder.icon.setImageResource(shop.getShopType() == 1 ? R.drawable.taobao_shop_icon : R.drawable.ic_shop_logo);
		holder.name.setText(shop.getShopName());
		holder.address.setText(shop.getShopAddress());
		holder.phone.setText(shop.getShopMobile());
		return convertView;
	}

	static class ViewHolder {
		ImageView icon;
		TextView name, address, phone;
	}
}
