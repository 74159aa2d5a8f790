package com.milerel.kclientlibv50;

/** An editor that places its list over the controls of a container. */
public interface CListEditor {
	void PositionList(CMyContainerItems container, boolean show);
}
