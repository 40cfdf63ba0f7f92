package com.company.cube.app.lifecycle;

/**
 * 生命周期组件容器</br>
 * 
 * 用于加入一些生命周期组件，然后跟随CubeFragment来处理一些生命周期事件
 * 
 */
public interface IComponentContainer {
	/**
	 * 加入一个生命周期组件到容器中</br>
	 * 
	 * 届时会在某些合适的生命周期时候，向组件发送一些事件
	 * 
	 * @param component 生命周期组件
	 */
	void addComponent(LifeCycleComponent component);
}
