package com.milerel.kclientlibv50;

import android.os.Handler;

/** Runs a control's event for its form on the handler's thread. */
public class CEventRunner {
	final Handler m_handler;
	final CMyFormDlg m_form;

	public CEventRunner(Handler handler, CMyFormDlg form) {
		m_handler = handler;
		m_form = form;
	}

	public void RunEvent(final int pageNumber, final int controlKey, final String event) {
		m_handler.post(new Runnable() {
			public void run() {
				m_form.RunEvent(pageNumber, controlKey, event);
			}
		});
	}
}
