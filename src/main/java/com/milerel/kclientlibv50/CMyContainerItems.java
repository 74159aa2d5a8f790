package com.milerel.kclientlibv50;

import android.widget.AbsoluteLayout;

import java.util.ArrayList;

/** The controls of a container: a form page, or a tab of a tab control. */
public class CMyContainerItems {
	/** The control whose tab holds these controls; null on a page. */
	public CKControl m_parentControl = null;
	public CListEditor listEditor = null;
	public ArrayList<CKControl> m_controls = new ArrayList<CKControl>();

	/**
	 * Reads the controls of the form's page placed in the parent control's tab (0 and 0 for the
	 * page itself) from the project database, and creates their views in layout when asked.
	 */
	public void LoadItems(CMyFormDlg form, int parentControl, int parentTab, boolean createObjects, AbsoluteLayout layout, CListEditor editor) {
		listEditor = editor;
		String sSql = "Select CTLIDC, CTLTYP, CTLPSX, CTLPSY, CTLWDT, CTLHGT, CTLPX2, CTLPY2, CTLWD2, CTLHG2, CTLHDP, CTLHDS, CTLHD2, CTLBCR, CTLFCR, CTLSTC, CTLSBC, CTLEVT From " + form.m_dbPrefix + "MFCTL Where CTLPAG = ? And CTLPAR = ? And CTLTAB = ? Order By CTLORD Asc";
		CDataBaseRecordset rs = new CDataBaseRecordset(CDadosCarregados.m_dbcProject);
		if (rs.Execute(sSql, CUtil.IntToString(form.m_pageNumber), CUtil.IntToString(parentControl), CUtil.IntToString(parentTab))) {
			rs.MoveFirst();
			while (!rs.IsEOF()) {
				if (CUtil.StringToInt(rs.GetFieldValueString(1)) == 16) {	//Tab control.
					CMyTabCtrl tabCtrl = new CMyTabCtrl();
					tabCtrl.m_myForm = form;
					tabCtrl.m_myContainer = this;
					tabCtrl.m_controlBDKey = CUtil.StringToInt(rs.GetFieldValueString(0));
					for (int o = 0; o < 2; o++) {
						int x = CUtil.StringToInt(rs.GetFieldValueString(2 + 4 * o)), y = CUtil.StringToInt(rs.GetFieldValueString(3 + 4 * o));
						tabCtrl.myWindowRect[o] = new CRect(x, y, x + CUtil.StringToInt(rs.GetFieldValueString(4 + 4 * o)), y + CUtil.StringToInt(rs.GetFieldValueString(5 + 4 * o)));
						tabCtrl.tabHeaderSizes[o] = CUtil.StringToInt(rs.GetFieldValueString(11 + o));
					}
					tabCtrl.m_tabHeaderPos = TextAlign.values()[CUtil.StringToInt(rs.GetFieldValueString(10))];
					tabCtrl.m_backgroundColor = rs.GetFieldValueString(13);
					tabCtrl.m_foregroundColor = rs.GetFieldValueString(14);
					tabCtrl.m_selTextColor = rs.GetFieldValueString(15);
					tabCtrl.m_selBackgroundColor = rs.GetFieldValueString(16);
					tabCtrl.ActivateEvents(rs.GetFieldValueString(17));
					tabCtrl.CreateTabs();
					m_controls.add(tabCtrl);
				}
				rs.MoveNext();
			}
		} else CUtil.MessageBox("Error", "Error reading the controls of the page!", form, form.m_activity);
		rs.FreeMemory();

		if (createObjects) createGraphicObjects(layout);
	}

	/** Creates the controls' views in the layout, each with its place as id. */
	public void createGraphicObjects(AbsoluteLayout layout) {
		for (int i = 0; i < m_controls.size(); i++)
			m_controls.get(i).CreateGraphicObject(layout, i, layout.getContext(), null);
	}

	public void destroyGraphicObjects() {
		for (CKControl control : m_controls)
			control.DestroyGraphicObject();
	}

	/** Lays the controls out again for the form's orientation. */
	public void updateLayout() {
		for (CKControl control : m_controls)
			control.HandleRotation();
	}
}
