package com.company.cube.app;

/**
 * CubeFragment封装</br>
 * 提供与其他fragment之间跳转的方法
 */
public interface ICubeFragment {
	/**
	 * 当进入一个fragment的时候
	 * 
	 * @param data
	 */
	void onEnter(Object data);

	/**
	 * 当离开的一个fragment
	 */
	void onLeave();

	/**
	 * 返回到当前的Fragment
	 */
	void onBack();

	/**
	 * 附带参数，返回当前Fragment
	 * 
	 * @param data
	 */
	void onBackWithData(Object data);

	/**
	 * 按返回键的处理
	 * 
	 * @return true表示已经处理了
	 */
	boolean processBackPressed();
}
