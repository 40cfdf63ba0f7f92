package com.company.cube.app.lifecycle;

/**
 * 生命周期组件</br>
 * 使用效果为模拟Android的Activity和Fragment的生命周期的回调方法
 * 
 */
public interface LifeCycleComponent {

	/**
	 * 当整个Fragment从初始化界面被其他fragment全部覆盖了</br>
	 * 这个方法用来暂停页面上的所有操作</br>
	 * 
	 * 比如video的暂停
	 * 
	 */
	void onBecomesTotallyInvisible();

	/**
	 * 当Fragment从初始化界面被其他fragment部分覆盖了</br>
	 * 这个方法只保留最小需求时候的操作，不需要执行也可以</br>
	 * 
	 * 比如定位的监听
	 * 
	 */
	void onBecomesPartiallyInvisible();

	/**
	 * 当Fragment从被完全覆盖状态变为可见状态</br>
	 * 这个方法用于恢复fragment之前暂停的所有操作
	 */
	void onBecomesVisibleFromTotallyInvisible();

	/**
	 * 当Fragment从被部分覆盖状态变为可见状态</br>
	 * 这个方法用于从部分覆盖状态恢复自动的操作
	 */
	void onBecomesVisible();

	/**
	 * 当Fragment销毁时</br>
	 * 一般用于一些清理工作
	 * 
	 */
	void onDestroy();
}
