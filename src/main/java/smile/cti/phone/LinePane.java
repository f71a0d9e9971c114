/*
 * Display side of a line: Line pushes states, descriptions, call properties and video mode into it
 * and asks it to show action menus. It also holds menu label tables. Each MENU_ITEMS_n pairs an
 * English and a Russian array in the order of LANGS, and both arrays of a pair have the same
 * length.
 */
package smile.cti.phone;

import java.util.Map;
import java.util.Vector;

public interface LinePane {

	public static final String[] LANGS = {"en", "ru"};

	public static final String[] MENU_EN0 = {
		"Options", "Profile", "Control Panel", "Exit"};

	public static final String[] MENU_EN1 = {
		"Answer call", "Drop call", "Set on hold", "Forward", "Answering machine"};

	public static final String[] MENU_EN2 = {
		"Answer", "Disconnect", "Hold", "Resume", "Split calls", "Transfer",
			"Make conference", "Park",
			"Join lines", "Cancel call"
	};

	public static final String[] MENU_EN3 = {"Show", "Remove"
	};

	public static final String[] MENU_RU0 = {"Параметры", "Профиль",
		"Панель управления", "Закрыть"};

	public static final String[] MENU_RU1 = {"Снять трубку",
		"Отбой вызова", "На ожидание", "Переадресовать", "Автоответчик"
	};

	public static final String[] MENU_RU2 = {"Ответить", "Положить трубку",
		"На удержание", "Подключить", "Переключиться", "Трансфер",
			"Конференция", "Запарковать",
			"Объединить линии", "Отменить вызов"
	};

	public static final String[] MENU_RU3 = {"Открыть", "Удалить"
	};

	public static final String[][] MENU_ITEMS_0 = {MENU_EN0, MENU_RU0};
	public static final String[][] MENU_ITEMS_1 = {MENU_EN1, MENU_RU1};
	public static final String[][] MENU_ITEMS_2 = {MENU_EN2, MENU_RU2};
	public static final String[][] MENU_ITEMS_3 = {MENU_EN3, MENU_RU3};

	public static final String ACTION_ARISE = "arise";
	public static final String ACTION_CLEAR = "clear";

	public void setActive(boolean mode);

	/**
	 * Takes the Line state constants; Line uses this form when the shown description should change
	 * in the same step as the state.
	 */
	public void setState(int state, String description);

	public void setState(int state);

	public void setStateDescription(String description);

	public void setVideo(boolean mode);

	public void setCallProperties(Map properties);

	public void fireAction(String command);

	public void showActionMenu(int x, int y, Vector menuItems);

	public void showAnswerActionMenu(int x, int y, Vector fwdNumbers);

	public boolean isConference();
}
