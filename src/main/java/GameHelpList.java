/*
 * Shows a list of help topics and, when one is picked, shows its text on one shared form. The list
 * and the form both send their commands to commandAction. One back command leaves for the main
 * menu and the other returns from the form to the list. Any other command fills the form from the
 * selected index and shows it.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

final class GameHelpList extends List implements CommandListener {

	private final Command backToMainCommand = new Command("返回", Command.BACK,
			1);

	private final Command okCommand = new Command("确定", Command.BACK, 1);

	private final Command backToListCommand = new Command("返回", Command.BACK, 1);

	private final Command blankCommand = new Command(" ", Command.BACK, 1);

	/**
	 * One form is reused for every topic; it always holds exactly one item.
	 */
	private Form detailForm = new Form(null);

	private static final String[] titles = new String[] { "游戏简介", "使用规则",
			"操作方法", "关于", };

	/**
	 * Parallel to titles: entry i is the text shown for title i.
	 */
	private final String[] descriptions = new String[] {
			"一向宁静的潘纳村最近被一群偶尔经过的海盗洗劫，洛尔奇的同伴西姆和帕德为了保护村庄与凶恶的海盗进行了殊死搏斗，最终寡不敌众被海盗们杀死。出远门的洛尔奇知道这件事后，船长救回同伴保护村庄，怒火中烧，勇敢的他为了村庄受害的人们，为了自己的同伴，开始向海盗们的老巢出发了..\n",
			"玩家控制主人公，攻击敌人，一共3关。 玩家在碰到小精灵可按上键去碰它，当碰到后即可进入飞行状态。当飞到地面时不能飞行时，再按下键可恢复走路状态。每关的关卡相当复杂纵横交错，玩家需要在第一，第三关不规定时间，将大怪打倒，第二关在规定的时间内将大怪打倒，顺利过关！\n ",
			"2键/上键:向上\n8键/下键:向下\n4键/左键:向左\n6键/右键:向右\n5键:攻击\n左软键:暂停／确定\n右软键:选择\n",
			"示例游戏公司\n明日在线 今日再现\n客服电话：000-00000000\n客服邮箱：support@publisher.example  \n内容提供：developer.example\n" };

	GameHelpList() {
		super("游戏说明", IMPLICIT, titles, null);

		this.addCommand(okCommand);
		this.addCommand(backToMainCommand);
		this.setCommandListener(this);

		// Gives the form an item at index 0 so that set(0, ...) has something to replace.
		detailForm.append("");
		detailForm.addCommand(blankCommand);
		detailForm.addCommand(backToListCommand);
		detailForm.setCommandListener(this);

	}

	public void commandAction(Command c, Displayable d) {
		if (c == backToMainCommand) {
			GameMidlet.instance.returnToMenu(MenuCanvas.STATE_MENU);

		} else if (c == backToListCommand) {
			GameMidlet.display.setCurrent(this);

		} else {
			// Show the text of the selected help topic
			detailForm.setTitle(titles[this.getSelectedIndex()]);
			// Replacing item 0 rather than appending keeps only the current topic's text on the
			// form.
			detailForm.set(0, new StringItem(null, descriptions[this
					.getSelectedIndex()]));

			GameMidlet.display.setCurrent(detailForm);
		}
	}
}
