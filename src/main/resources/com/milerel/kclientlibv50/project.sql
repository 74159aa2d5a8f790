-- The tables of a project database that the form runtime reads. PREFIX_ stands for the
-- project's table prefix (CMyFormDlg.m_dbPrefix). Colours are the project's colour strings
-- (decimal 0xRRGGBB, -2 for none). Geometry is in design units, for portrait and then for
-- landscape (the columns ending in 2).

-- Controls. Those on a page have parent control 0 and tab 0, those in a tab name the tab
-- control (CTLPAR) and the tab's number from 1 (CTLTAB). Type 16 is a tab control: CTLHDP is
-- its header position (a TextAlign ordinal, 3 to 5 at the bottom), CTLHDS and CTLHD2 its
-- header heights, CTLSTC and CTLSBC its selected text and indicator colours, CTLEVT its events.
CREATE TABLE PREFIX_MFCTL (
	CTLIDC INTEGER PRIMARY KEY,
	CTLPAG INTEGER NOT NULL,
	CTLPAR INTEGER NOT NULL DEFAULT 0,
	CTLTAB INTEGER NOT NULL DEFAULT 0,
	CTLORD INTEGER NOT NULL DEFAULT 0,
	CTLTYP INTEGER NOT NULL,
	CTLPSX INTEGER NOT NULL, CTLPSY INTEGER NOT NULL, CTLWDT INTEGER NOT NULL, CTLHGT INTEGER NOT NULL,
	CTLPX2 INTEGER NOT NULL, CTLPY2 INTEGER NOT NULL, CTLWD2 INTEGER NOT NULL, CTLHG2 INTEGER NOT NULL,
	CTLHDP INTEGER NOT NULL DEFAULT 0,
	CTLHDS INTEGER NOT NULL DEFAULT 40,
	CTLHD2 INTEGER NOT NULL DEFAULT 40,
	CTLBCR TEXT NOT NULL DEFAULT '-2',
	CTLFCR TEXT NOT NULL DEFAULT '-2',
	CTLSTC TEXT NOT NULL DEFAULT '-2',
	CTLSBC TEXT NOT NULL DEFAULT '-2',
	CTLEVT TEXT NOT NULL DEFAULT ''
);

-- The tabs of tab control PTDIDC in the order PTDORD, first-level tabs with parent 0. PTDIMG
-- names an image among the project's resources.
CREATE TABLE PREFIX_MFPTD (
	PTDIDC INTEGER NOT NULL,
	PTDPAR INTEGER NOT NULL DEFAULT 0,
	PTDORD INTEGER NOT NULL,
	PTDWDT INTEGER NOT NULL DEFAULT 0,
	PTDWD2 INTEGER NOT NULL DEFAULT 0,
	PTDVSB INTEGER NOT NULL DEFAULT 1,
	PTDBCR TEXT NOT NULL DEFAULT '-2',
	PTDTXT TEXT NOT NULL DEFAULT '',
	PTDIMG TEXT NOT NULL DEFAULT ''
);
