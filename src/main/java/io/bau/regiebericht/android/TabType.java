package io.bau.regiebericht.android;

/**
 * Die Tabs der Stammdaten; bestimmt, welche Liste gerade bearbeitet wird
 */
enum TabType {
	COMPANY, EMPLOYEE, UNITS, QUALIFICATIONS, MACHINES
}
