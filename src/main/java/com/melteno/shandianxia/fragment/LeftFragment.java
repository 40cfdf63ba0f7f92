/*
 * Drives the slide-out menu of a courier app: it shows the signed-in user's avatar, name and
 * phone, highlights the chosen menu entry and tells the host MySlidingActivity which content page
 * to switch to. It also handles switching the courier online or offline and logging out. For going
 * offline or logging out, it first fetches pending order counts, then shows a confirming MyDialog,
 * then posts the status change and broadcasts it through OrderManager, and for logout it finally
 * posts the logout request. Methods that touch views go through waitUntilViewCreate, which queues
 * a Runnable that calls the method again if the view is not built yet or the fragment is not
 * added; runPendingRunnables replays the queue at the end of onCreateView. On each resume it asks
 * the Umeng update agent about a newer version and shows a dot when one exists.
 */
package com.melteno.shandianxia.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.melteno.shandianxia.R;
import com.melteno.shandianxia.main.MySlidingActivity;
import com.melteno.shandianxia.main.UserInfoActivity;
import com.melteno.shandianxia.main.WindVaneActivity;
import com.melteno.shandianxia.manager.OrderManager;
import com.melteno.shandianxia.mode.data.OrderStatic;
import com.melteno.shandianxia.mode.data.UserInfo;
import com.melteno.shandianxia.mode.data.UserStaticRes;
import com.melteno.shandianxia.network.CommonErrorListener;
import com.melteno.shandianxia.network.CommonRequest;
import com.melteno.shandianxia.network.CommonResponse;
import com.melteno.shandianxia.util.AppController;
import com.melteno.shandianxia.util.Common;
import com.melteno.shandianxia.util.FileUtils;
import com.melteno.shandianxia.util.LogUtils;
import com.melteno.shandianxia.util.UserConfig;
import com.melteno.shandianxia.util.Utils;
import com.melteno.shandianxia.view.CircleImageView;
import com.melteno.shandianxia.view.MyDialog;
import com.umeng.update.UmengUpdateAgent;
import com.umeng.update.UmengUpdateListener;
import com.umeng.update.UpdateResponse;
import com.umeng.update.UpdateStatus;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

public class LeftFragment extends Fragment {
	/**
	 * Starts at -1 so that the changeHighLight(0) call made in onCreateView differs from it and
	 * really paints the first entry; changeHighLight skips any repaint when the id equals this
	 * value.
	 */
	public int currentIndex = -1; // 只用于更新界面
	public CircleImageView mUserIcon;
	public TextView mUserName;
	public TextView mUserPhone;
	public TextView mChangeLine;
	/**
	 * Hidden until the update listener in checkUmengUpdate reports a newer version; nothing here
	 * hides it again.
	 */
	public ImageView mNewVersionPoint;

	public LinearLayout mOrderLayout;
	public LinearLayout mHistoryLayout;
	public LinearLayout mBindLayout;
	public LinearLayout mSettingLayout;
	public LinearLayout mAboutLayout;
	public LinearLayout mDataStatisticsLayout;

	public TextView mOrderListText;
	public TextView mHistoryText;
	public TextView mBindShopText;
	public TextView mSettingText;
	public TextView mAboutText;
	public TextView mDataStatisticsText;
	public TextView mLogout;

	public ImageView mOrderListImage;
	public ImageView mHistoryImage;
	public ImageView mBindShopImage;
	public ImageView mSettingImage;
	public ImageView mAboutImage;
	public ImageView mDataStatisticsImage;
	/**
	 * The request is started on the host activity, not on this fragment, so its result comes back
	 * through the activity's onActivityResult.
	 */
	private static final int REQUEST_USER_INFO_CODE = 0;
	private static String LOG_TAG = LeftFragment.class.getName();
	private SharedPreferences mPreferences;
	/**
	 * One timestamp shared by every click listener below, so a tap on any entry within 750 ms of
	 * the last accepted tap on any other entry is dropped; starting at 0 lets the very first tap
	 * through.
	 */
	private long mLastClickTimePoint = 0;
	/**
	 * Set to true only at the end of onCreateView; nothing in this class sets it back to false.
	 */
	protected boolean	isViewCreated = false;
	/**
	 * Deferred view updates, kept in the order they were queued, replayed and then emptied by
	 * runPendingRunnables.
	 */
	protected List<Runnable> mViewCreateRunnable = new ArrayList<Runnable>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.left, null);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		mOrderLayout = (LinearLayout) view.findViewById(R.id.order_list_layout);
		mHistoryLayout = (LinearLayout) view.findViewById(R.id.history_layout);
		mBindLayout = (LinearLayout) view.findViewById(R.id.bind_shop_layout);
		mDataStatisticsLayout = (LinearLayout) view.findViewById(R.id.data_statictis_layout);
		mSettingLayout = (LinearLayout) view.findViewById(R.id.setting_layout);
		mAboutLayout = (LinearLayout) view.findViewById(R.id.about_version_layout);
			
		mOrderListText = (TextView) view.findViewById(R.id.order_list_text);
		mHistoryText = (TextView) view.findViewById(R.id.history_text);
		mBindShopText = (TextView) view.findViewById(R.id.bind_shop_text);
		mSettingText = (TextView) view.findViewById(R.id.setting_text);
		mAboutText = (TextView) view.findViewById(R.id.about_version_text);
		mDataStatisticsText = (TextView) view.findViewById(R.id.data_statictis_text);

		mOrderListImage = (ImageView) view.findViewById(R.id.order_list_iamge);
		mHistoryImage = (ImageView) view.findViewById(R.id.history_iamge);
		mBindShopImage = (ImageView) view.findViewById(R.id.bind_shop_iamge);
		mSettingImage = (ImageView) view.findViewById(R.id.setting_iamge);
		mAboutImage = (ImageView) view.findViewById(R.id.about_version_iamge);
		mDataStatisticsImage = (ImageView) view.findViewById(R.id.data_statictis_image);
		
		mUserIcon = (CircleImageView) view.findViewById(R.id.user_icon);
		mUserName = (TextView) view.findViewById(R.id.user_name);
		mUserPhone = (TextView) view.findViewById(R.id.user_phone);
		mLogout = (TextView) view.findViewById(R.id.exit_account);
		mChangeLine = (TextView) view.findViewById(R.id.line_status);
		mNewVersionPoint = (ImageView) view.findViewById(R.id.new_version_point);
		// isViewCreated is still false at this point, so this call only queues itself through
		// waitUntilViewCreate; the label is painted when runPendingRunnables runs a few lines
		// below.
		changeLineStatusString();
		// setUserInfo has no waitUntilViewCreate guard, so it must run after the findViewById
		// calls above have filled mUserName, mUserPhone and mUserIcon.
		setUserInfo();
		changeHighLight(0);
		initClickListener();
		// The flag must be set before the queue is drained: a replayed method calls
		// waitUntilViewCreate again, and with the flag still false it would add to the list while
		// the loop below is iterating it.
		isViewCreated = true;
		runPendingRunnables();
		return view;
	}

	/**
	 * 运行view之前需要等待创建好之后执行的runnable
	 */
	protected void runPendingRunnables() {
		// A runnable must not queue itself again while this loop runs, because adding to the
		// ArrayList during the for-each makes the next step throw ConcurrentModificationException;
		// isViewCreated being true and the fragment being added keep that from happening.
		for(Runnable runnable : mViewCreateRunnable) {
			runnable.run();
		}
		mViewCreateRunnable.clear();
	}

	/**
	 * 等待设置数据
	 * @param runnable 等待执行的setdata 方法
	 * @return 如果返回true则必须进行等待，false则直接运行
	 */
	protected boolean waitUntilViewCreate(Runnable runnable) {
		// Both checks are needed: a network reply can arrive before onCreateView or after the
		// fragment is detached, when getActivity() and the views cannot be used; in either case
		// the call is parked rather than run.
		if(isViewCreated && isAdded()) {
			return false;
		} else {
			mViewCreateRunnable.add(runnable);
			return true;
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The check runs on every resume, so a version published while the app sits in the
		// background is picked up the next time the menu comes back.
		checkUmengUpdate();
	}

	/**
	 * Fields that are null in UserConfig keep whatever text the views already show. The avatar is
	 * always requested from its URL here; a locally cached file is not read.
	 */
	public void setUserInfo() {
		UserInfo userInfo = UserConfig.getInstance().getUserInfo();
		if (userInfo.getUserIconUrl() != null) {
			downLoadUserIcon(userInfo.getUserIconUrl());
		}
		if (userInfo.getRealName() != null) {
			mUserName.setText(userInfo.getRealName());
		}
		if (userInfo.getMobile() != null) {
			mUserPhone.setText(userInfo.getMobile());
		}
	}

	/**
	 * Ids 0 to 4 map to order list, history, bind shop, data statistics and about; the settings
	 * entry has no id. An id outside 0 to 4 still becomes currentIndex but repaints nothing. For
	 * example, with entry 2 lit, calling 9 leaves entry 2 lit, and a later call with 2 then
	 * repaints it.
	 */
	public void changeHighLight(int id) {
		if (currentIndex != id) {
			if (id == 0) {
				setAllGrayed();
				mOrderListText.setTextColor(getResources().getColor(R.color.white));
				mOrderListImage.setImageResource(R.drawable.order_list_high);
			} else if (id == 1) {
				setAllGrayed();
				mHistoryText.setTextColor(getResources().getColor(R.color.white));
				mHistoryImage.setImageResource(R.drawable.history_order_high);
			} else if (id == 2) {
				setAllGrayed();
				mBindShopText.setTextColor(getResources().getColor(R.color.white));
				mBindShopImage.setImageResource(R.drawable.shop_band_high);
			}else if (id == 3) {
				setAllGrayed();
				mDataStatisticsText.setTextColor(getResources().getColor(R.color.white));
				mDataStatisticsImage.setImageResource(R.drawable.data_st_highlight);
			} else if (id == 4) {
				setAllGrayed();
				mAboutText.setTextColor(getResources().getColor(R.color.white));
				mAboutImage.setImageResource(R.drawable.about_highlight);
			} 
			currentIndex = id;
		}
	}

	/**
	 * Resets only the five entries that changeHighLight can light; the settings entry is not
	 * touched.
	 */
	public void setAllGrayed() {
		
		mOrderListText.setTextColor(getResources().getColor(R.color.sliding_normal_color));
		mOrderListImage.setImageResource(R.drawable.order_list);
		mHistoryText.setTextColor(getResources().getColor(R.color.sliding_normal_color));
		mHistoryImage.setImageResource(R.drawable.history_order);
		mBindShopText.setTextColor(getResources().getColor(R.color.sliding_normal_color));
		mBindShopImage.setImageResource(R.drawable.shop_band);
		mDataStatisticsText.setTextColor(getResources().getColor(R.color.sliding_normal_color));
		mDataStatisticsImage.setImageResource(R.drawable.data_st);
		mAboutText.setTextColor(getResources().getColor(R.color.sliding_normal_color));
		mAboutImage.setImageResource(R.drawable.about);
	}

	public void initClickListener() {
		mOrderLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				// Example: last accepted tap at 10000 ms, a tap at 10500 is ignored (500 < 750)
				// and does not move the timestamp, so a tap at 10800 (800 after 10000) is accepted
				// and becomes the new reference.
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				// The highlight is updated before the activity swaps content, using the same index
				// that is passed to switchContent.
				changeHighLight(0);
				((MySlidingActivity) getActivity()).switchContent(0, true, false);
			}
		});
		mHistoryLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				changeHighLight(1);
				((MySlidingActivity) getActivity()).switchContent(1, true, false);
			}
		});
		mBindLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				changeHighLight(2);
				((MySlidingActivity) getActivity()).switchContent(2, true, false);
			}
		});

		mDataStatisticsLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				changeHighLight(3);
				((MySlidingActivity) getActivity()).switchContent(3, true, false);
			}
		});
		mAboutLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				changeHighLight(4);
				((MySlidingActivity) getActivity()).switchContent(4, true, false);
			}
		});
		
		mSettingLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
			}
		});
		mLogout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				// Logout always goes through changeLine(true), which fetches the pending order
				// counts first whatever the current online state.
				changeLine(true);
			}
		});
    	mChangeLine.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				// While online this fetches order counts and offers to stop; while offline it
				// skips the fetch and asks directly whether to start taking orders.
				changeLine(false);
			}
		});

		mUserIcon.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				long mCurrentClickTimePoint = Calendar.getInstance().getTimeInMillis();
				if ((mCurrentClickTimePoint - mLastClickTimePoint) < 750) {
					return;
				}
				mLastClickTimePoint = mCurrentClickTimePoint;
				Intent intent = new Intent();
				intent.setClass(getActivity(), UserInfoActivity.class);
				getActivity().startActivityForResult(intent, REQUEST_USER_INFO_CODE);
			}
		});
	}

	/**
	 * Posts the JSON body {"role":"courier"} and hands any non-null reply to showLogoutMessage,
	 * which may defer itself until the view exists.
	 */
	public void logOut() {
		String url = "http://www.shop-delivery.example/member/logout.do";
		HashMap<String, Object> postData = new HashMap<String, Object>();
		postData.put("role", "courier");
		JSONObject params = new JSONObject(postData);
		CommonRequest<?> strReq = new CommonRequest<CommonResponse>(getActivity(), Method.POST,
				url, params.toString(), CommonResponse.class, new Response.Listener<CommonResponse>() {
			@Override
			public void onResponse(CommonResponse response) {
				if(response != null) {
					showLogoutMessage(response);
				}
			}
		}, new CommonErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
			}
		});
		AppController.getInstance().addToRequestQueue(strReq, getActivity());
	}

	/**
	 * On a successful status the login flag is cleared before the activity is asked to open the
	 * login screen, so that screen sees the user as logged out.
	 */
	public void showLogoutMessage(final CommonResponse response) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				showLogoutMessage(response);
			}
		};
		if(!waitUntilViewCreate(runnable)) {
			if(response.getMessage() != null) {
				Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
			}
			if(response.isStatus()) {
				UserConfig.getInstance().setLoginStatus(false);		
				((MySlidingActivity) getActivity()).goLoginActivity();
			} else {
				Toast.makeText(getActivity(), response.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
	}

	/**
	 * The three counts come from the first three statistics entries in changeLine. Example: 2, 0,
	 * 1 appends the notice header, then "2条订单待取货," and "1条订单待退货,"; the trailing comma is kept, and
	 * a count of 0 adds nothing.
	 */
	public void goLogout(final int num1, final int num3, final int num9) {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				goLogout(num1, num3, num9);
			}
		};
		if(!waitUntilViewCreate(runnable)) {
			String content = "退出账户后，将不再接受新的订单";
			if (num1 != 0 || num3 != 0 || num9 != 0) {
				content = content + "\n\n注意：您还有";
				if (num1 > 0) {
					content = content + num1 + "条订单待取货,";
				}
				if (num3 > 0) {
					content = content + num3 + "条订单待配送,";
				}
				if (num9 > 0) {
					content = content + num9 + "条订单待退货,";
				}
			}
			final MyDialog dialog = new MyDialog(getActivity());
			dialog.initUI("确认退出账户吗？", content, "取消", "确定");
			dialog.setOnDialogClickListener(new MyDialog.onClickDialogListener() {
				@Override
				public void onClickLeftButton() {
					dialog.closeDialog();
				}
				@Override
				public void onClickRightButton() {
					dialog.closeDialog();
					
					// While online, changeLineStatus(true) first posts offline and then calls
					// logOut from its success callback; while already offline, logout is posted
					// straight away.
					if(UserConfig.getInstance().getOnlineStatus()) {
						changeLineStatus(true);
					} else {
						logOut();
					}
				}
			});
			dialog.showDialog();
		}
		
	}

	/**
	 * The message text is built before the guard, and a deferred call simply rebuilds it from the
	 * same three counts when it is replayed.
	 */
	private void offLineDialog(final int num1, final int num3, final int num9) {
		String content = "停止接单后，将不再接受新的订单";
		if (num1 != 0 || num3 != 0 || num9 != 0) {
			content = content + "\n\n注意：您还有";
			if (num1 > 0) {
				content = content + num1 + "条订单待取货,";
			}
			if (num3 > 0) {
				content = content + num3 + "条订单待配送,";
			}
			if (num9 > 0) {
				content = content + num9 + "条订单待退货,";
			}
		}
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				offLineDialog(num1, num3, num9);
			}
		};
		if(!waitUntilViewCreate(runnable)) {
			final MyDialog dialog = new MyDialog(getActivity());
			dialog.initUI("确认停止接单吗", content, "取消", "确定");
			dialog.setOnDialogClickListener(new MyDialog.onClickDialogListener() {
				@Override
				public void onClickLeftButton() {
					dialog.closeDialog();
				}
				@Override
				public void onClickRightButton() {
					dialog.closeDialog();
					changeLineStatus(false);
				}
			});
			dialog.showDialog();
		}
	}

	private void onLineDialog() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				onLineDialog();
			}
		};
		if(!waitUntilViewCreate(runnable)) {
			final MyDialog dialog = new MyDialog(getActivity());
			dialog.initUI("提示", "确认开始接单吗？", "取消", "确定");
			dialog.setOnDialogClickListener(new MyDialog.onClickDialogListener() {
				@Override
				public void onClickLeftButton() {
					dialog.closeDialog();
				}
				@Override
				public void onClickRightButton() {
					dialog.closeDialog();
					// The current state is offline here, so changeLineStatus(false) picks the
					// online URL and status 0.
					changeLineStatus(false);
				}
			});
			dialog.showDialog();
		}
	}

	private void changeLine(final boolean isLogout) {
		// The statistics request is made when going offline or logging out; only going online
		// while offline skips it.
		if(UserConfig.getInstance().getOnlineStatus() || isLogout) {
			String url = "http://www.shop-delivery.example/logistics/courier/statistics?courierId=" + UserConfig.getInstance().getUserId();
			CommonRequest<UserStaticRes> strReq = new CommonRequest<UserStaticRes>(getActivity(), 
					Method.GET, url, null, UserStaticRes.class, 
					new Response.Listener<UserStaticRes>() {
						@Override
						public void onResponse(UserStaticRes response) {
							List<OrderStatic> orders = response.getEntry();
							// At least three entries are needed, because the counts are read by
							// position 0, 1 and 2; with fewer, only the server message is toasted
							// and no dialog opens.
							if(orders.size() < 3) {
								Utils.toast(getActivity(), response.getMessage(), false);
							} else {
								if(isLogout) {
									goLogout(orders.get(0).getNums(), orders.get(1).getNums(), orders.get(2).getNums());
								} else {
									offLineDialog(orders.get(0).getNums(), orders.get(1).getNums(), orders.get(2).getNums());
								}
							}
						}
					}, 
					new CommonErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							// The reply can arrive after the fragment is detached, when
							// getActivity() is null and no toast can be built.
							if(getActivity() != null) {
								Utils.toast(getActivity(), error.getMessage(), false);
							}
						}
					});
			AppController.getInstance().addToRequestQueue(strReq, getActivity());
		} else {
			onLineDialog();
		}
	}

	private void startNewPage () {
		String url = "http://crm.shop-delivery.example/o2o/crm/dataStatistics.php";
		Intent intent  = new Intent(Intent.ACTION_VIEW);
		intent.setClass(getActivity(), WindVaneActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("entry_url", url);
		startActivity(intent);
	}

	/**
	 * status 1 means the request takes the courier offline and 0 means it brings them online.
	 * isLogout forces the offline request, so a courier who is online and logging out gets status
	 * 1; once it succeeds the local state becomes offline.
	 */
	public void changeLineStatus(final boolean isLogout) {
		int status = 0; 
		String url;
		if(UserConfig.getInstance().getOnlineStatus()) {
			status = 1;
			url = "http://www.shop-delivery.example/logistics/courier/offline?courierId=" + UserConfig.getInstance().getUserId();
		} else {
			status = 0;
			url = "http://www.shop-delivery.example/logistics/courier/online?courierId=" + UserConfig.getInstance().getUserId();
		}
		if(isLogout) {
			status = 1;
			url = "http://www.shop-delivery.example/logistics/courier/offline?courierId=" + UserConfig.getInstance().getUserId();
		}
		// Copied into a final local so the anonymous listener below can read the value chosen by
		// the branches above.
		final int status1 = status;
		CommonRequest<CommonResponse> strReq = new CommonRequest<CommonResponse>(getActivity(), 
				Method.POST, url, null, CommonResponse.class, 
				new Response.Listener<CommonResponse>() {
					@Override
					public void onResponse(CommonResponse response) {
						// The new local state comes from which request was sent, status1, not from
						// a field in the reply; status 0 maps to online true.
						boolean onLineStatus = false;
						if(status1 == 0) {
							onLineStatus = true;
						}
						UserConfig.getInstance().setOnlineStatus(onLineStatus);
						changeLineStatusString();
						
						// Observers of OrderManager get the new state on channel 0; needRefresh
						// equals isOnLine, so a refresh is asked for only when the courier goes
						// online.
						OrderManager.ObservedContent content = new OrderManager.ObservedContent();
						content.isOnLine = onLineStatus;
						content.needRefresh = onLineStatus;
						OrderManager.getInstance().notifyOrderChanged(0, content);

						// For logout the offline update above is done first, and only then is the
						// logout request posted.
						if(isLogout) {
							logOut();
						} else {
							String message;
							if(status1 == 0) {
								message = "开始接单成功";
							} else {
								message = "停止接单成功";
							}
							if(getActivity() != null) {
								Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
							}
						}
					}
				}, new CommonErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						onErrorResponse(getActivity(), error);
					}
				});
		AppController.getInstance().addToRequestQueue(strReq, getActivity());
	}

	/**
	 * Online shows the stop-taking-orders label on the offline-style background in white; offline
	 * shows the take-orders label on the online-style background with its own text colour.
	 */
	public void changeLineStatusString() {
		Runnable runnable = new Runnable() {
			@Override
			public void run() {
				changeLineStatusString();
			}
		};
		if(!waitUntilViewCreate(runnable)) {
			if(UserConfig.getInstance().getOnlineStatus()) {
				mChangeLine.setText(R.string.go_to_stop_order);
				mChangeLine.setBackgroundResource(R.drawable.corner_offline_bg);
				mChangeLine.setTextColor(getResources().getColor(R.color.white));
			} else {
				mChangeLine.setText(R.string.go_to_get_order);
				mChangeLine.setBackgroundResource(R.drawable.corner_online_bg);
				mChangeLine.setTextColor(getResources().getColor(R.color.go_online_text_color));
			}
		}
		
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * A null or empty path is skipped. A file that fails to decode leaves the current image, and
	 * so does an exception or an OutOfMemoryError while decoding, which is only logged.
	 */
	public void setLocalImage(String imagePath) {
		if (imagePath != null && imagePath.length() != 0) {
			try {
				Bitmap bitmap = BitmapFactory.decodeFile(imagePath);
				if (bitmap != null) {
					mUserIcon.setImageBitmap(bitmap);
				}
			}catch (Exception e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}catch (OutOfMemoryError e) {
				LogUtils.e(LOG_TAG, e.getMessage());
			}
		}
	}

	/**
	 * Volley decodes the reply down to at most 150 by 150 pixels in ARGB_8888. On success the
	 * bitmap is shown and written to the local cache; on failure a toast is shown only while the
	 * fragment still has an activity.
	 */
	public void downLoadUserIcon(String url) {
		//根据url下载相应的图片
		ImageRequest imgRequest = new ImageRequest(url,
				new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				mUserIcon.setImageBitmap(response);
				savePath(response);
			}
		}, 150, 150, Bitmap.Config.ARGB_8888,
		new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				if(getActivity() != null) {
					Toast.makeText(getActivity(), "加载头像出错", Toast.LENGTH_LONG).show();
				}
			}
		});
		AppController.getInstance().addToRequestQueue(imgRequest, getActivity());
	}
	private void savePath(Bitmap bmp) {
		if(bmp != null) {
			// Scaled to exactly 150 by 150, so an image that is not square is stretched to fit.
			bmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
			if(bmp != null) {
				// The name is the cache directory plus the current time in milliseconds, so each
				// call gets a new file name, and UserConfig records the latest one.
				String fileName = Common.SERVER_CACHE_DIR + "/" + System.currentTimeMillis();
				FileUtils.saveFile(fileName, bmp);
				UserConfig.getInstance().saveUserIconFileName(fileName);
			}
		}
	}

	/**
	 * Automatic popups are turned off, so no update dialog appears; the listener only reveals the
	 * new-version dot when the status is UpdateStatus.Yes. Every resume registers a new listener
	 * on the static agent, replacing the previous one.
	 */
	private void checkUmengUpdate()
	{
		//自动升级有信息提示框，用户去选择升级或者取消
		UmengUpdateAgent.update(getActivity());
		
		//自定义升级信息
		UmengUpdateAgent.setUpdateAutoPopup(false);
		UmengUpdateAgent.setUpdateListener(new UmengUpdateListener() {
			@Override
			public void onUpdateReturned(int updateStatus,
					UpdateResponse updateInfo) {
				switch (updateStatus) {
				case UpdateStatus.Yes: // has update
					// The check is needed because the update result can come back before
					// onCreateView has found the view.
					if(mNewVersionPoint != null) {
						mNewVersionPoint.setVisibility(View.VISIBLE);
					}
					break;
				default:
					break;
				}
			}
		});
	}
}
