package com.milerel.kclientlibv50;

/** Work handed to CUtil.RunInUIThread. */
public interface MyRunnable {
	void MyRun();
}
