/*
 * Builds one MIDP Form per input screen, choosing its title, prompts, commands and optional
 * channel selector from the mode number passed to the constructor. When the user presses the
 * confirm or back command, the form hands control to the MainCanvas through onFormResult or
 * quitForm, and the entered text is then read back through the getter methods. Which fields exist
 * depends on the mode, so the getters and setters for the second field and for the channel group
 * work only on forms whose mode created them.
 */
package unnamed;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class InputForm extends Form implements CommandListener{
	/**
	 * secondInputField is created only in modes 24 and 29 and stays null otherwise, while
	 * inputField is created in every mode, including the default branch.
	 */
	public TextField inputField = null, secondInputField = null;
	/**
	 * channelGroup and infoItem are built only in mode 18 and stay null in every other mode, so
	 * selectChannel and getSelectedChannel must be called on mode 18 forms only.
	 */
	public ChoiceGroup channelGroup;
	public StringItem infoItem;
	public Command backCommand, confirmCommand;
	public MainCanvas controller;
	/**
	 * Stored as given; buildForm reads the mode once, in the constructor, so changing this field
	 * later does not rebuild the form.
	 */
	public int mode;

	public InputForm(final MainCanvas controller, final int mode)
	{
		// The title starts empty, and modes 25, 26 and 28 and the default branch never call
		// setTitle, so those screens keep the empty title.
		super("");
		this.controller = controller;
		// commandAction compares by reference against the Command objects that buildForm stores in
		// backCommand and confirmCommand, so those fields must stay the same objects that were
		// added to the form.
		setCommandListener(this);
		this.mode = mode;
		buildForm(mode);
	}
	public final void commandAction(final Command command, final Displayable displayable) {
		// Any other command is ignored; on confirm, the controller reads the input through the
		// getters below.
		if(command == confirmCommand)controller.onFormResult();
		else if(command == backCommand)controller.quitForm();
	}
	// Each mode sets up the title, commands and input fields of one input screen.
	private void buildForm(final int type)
	{
		switch(type)
		{
		case 1:
			setTitle("用户注册");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确认",Command.SCREEN, 1);
			// The TextField max size caps only the upper length, 12 here; the lower bound of 6
			// shown in the prompt is not checked in this class, and TextField.ANY accepts any
			// characters.
			inputField = new TextField("用户名(6-12)：", "", 12, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 2:
			setTitle("用户注册");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确认",Command.SCREEN, 1);
			inputField = new TextField("密码(4-16)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 3:
			setTitle("进入游戏");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确认",Command.SCREEN, 1);
			inputField = new TextField("用户名(6-12)：", "", 12, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 4:
			setTitle("进入游戏");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确认",Command.SCREEN, 1);
			inputField = new TextField("密码(4-16)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 5:
			setTitle("创建角色");
			this.backCommand = new Command("后退",Command.BACK, 1);
			this.confirmCommand = new Command("继续",Command.SCREEN, 1);
			inputField = new TextField("主角名字(2-6)：", "", 6, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 6:
			setTitle("创建角色");
			this.backCommand = new Command("后退",Command.BACK, 1);
			this.confirmCommand = new Command("继续",Command.SCREEN, 1);
			// Modes 6 and 7 ask for numbers yet allow 16 characters of any kind, so text like "13"
			// or "ab" reaches the caller unchanged; getInputAsInt turns non-numeric text into 0.
			inputField = new TextField("生日月(1-12)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 7:
			setTitle("创建角色");
			this.backCommand = new Command("后退",Command.BACK, 1);
			this.confirmCommand = new Command("继续",Command.SCREEN, 1);
			inputField = new TextField("生日(1-31)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 18:
			setTitle("频道信息");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("发送",Command.SCREEN, 1);
			inputField = new TextField("输入内容(50个字符)：", "", 50, TextField.ANY);
			// The info item and the channel selector are appended after the text field, so they
			// appear below it in form order.
			infoItem = new StringItem(null,"世界频道发言需要人物5级以上，每次发言间隔2分钟.");
			append(inputField);
			append(infoItem);
			// EXCLUSIVE allows exactly one of the five channels to be selected; the first appended
			// entry, index 0, is selected until selectChannel changes it.
			channelGroup = new ChoiceGroup("频道",Choice.EXCLUSIVE);
			channelGroup.append("世界", null);
			channelGroup.append("附近", null);
			channelGroup.append("门派", null);
			channelGroup.append("帮派", null);
			channelGroup.append("队伍", null);
			append(channelGroup);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 19:
			setTitle("聊天");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("发送",Command.SCREEN, 1);
			inputField = new TextField("输入内容(50个字符)：", "", 50, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 20:
			setTitle("通过昵称查找玩家");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家名称(4-16个字符)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 21:
			setTitle("通过ID查找玩家");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家ID(4位数字)：", "", 4, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 22:
			setTitle("通过昵称查询玩家信息");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家名称(4-16个字符)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 23:
			setTitle("通过ID查询玩家信息");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家ID(4位数字)：", "", 4, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 24:
			setTitle("编辑邮件");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("邮件标题：(4-16)：", "", 16, TextField.ANY);
			secondInputField = new TextField("邮件内容：(少于50字)：", "", 50, TextField.ANY);
			append(inputField);
			append(secondInputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 25:
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家名称(4-16个字符)：", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 26:
		// Modes 26 and 28 share one screen; the 9-character cap keeps any all-digit entry below
		// Integer.MAX_VALUE (2147483647), so parsing it cannot overflow.
		case 28:
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("输入玩家ID(数字)：", "", 9, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 27:
		case 30:
			setTitle("输入昵称");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("昵称（4－16）:", "", 16, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 29:
			setTitle("建立帮派");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			inputField = new TextField("帮派名：(3-7)：", "", 7, TextField.ANY);
			secondInputField = new TextField("帮派口号：(少于50字)：", "", 50, TextField.ANY);
			append(inputField);
			append(secondInputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		case 31:
			setTitle("输入ID");
			this.backCommand = new Command("返回",Command.BACK, 1);
			this.confirmCommand = new Command("确定",Command.SCREEN, 1);
			// Ten characters can exceed the int range: "9999999999" makes Integer.parseInt throw,
			// and getInputAsInt then returns 0.
			inputField = new TextField("ID:", "", 10, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		// Any mode not listed, such as 0 or 8, gets an untitled screen with one unlabelled
		// 50-character field.
		default:
			this.backCommand = new Command("Menu",Command.BACK, 1);
			this.confirmCommand = new Command("Send",Command.SCREEN, 1);
			inputField = new TextField("", "", 50, TextField.ANY);
			append(inputField);
			addCommand(confirmCommand);
			addCommand(backCommand);
			break;
		}
	}
	public final String getInput()
	{
		// Returns the current text, which is an empty string if nothing was entered.
		return inputField.getString();
	}
	public final void setInput(final String content)
	{
		// A null content is ignored and leaves the current text in place; a string longer than the
		// field's max size makes TextField.setString throw IllegalArgumentException.
		if(content != null)inputField.setString(content);
	}
	public final void selectChannel(final int channel)
	{
		// Maps channel codes 1, 2, 4 and 5 to indices 0 to 3 and every other code to index 4; for
		// example, selectChannel(3) selects index 4, and getSelectedChannel then reports 6, not 3.
		if(channel == 1)channelGroup.setSelectedIndex(0, true);
		else if(channel == 2)channelGroup.setSelectedIndex(1, true);
		else if(channel == 4)channelGroup.setSelectedIndex(2, true);
		else if(channel == 5)channelGroup.setSelectedIndex(3, true);
		else channelGroup.setSelectedIndex(4, true);
	}
	public final int getSelectedChannel()
	{
		int index;
		// Reverses the selectChannel mapping: indices 0 to 3 give 1, 2, 4 and 5, and index 4 gives
		// 6, so only codes 1, 2, 4, 5 and 6 survive a round trip unchanged.
		if((index = channelGroup.getSelectedIndex()) == 0)return 1;
		else if(index == 1)return 2;
		else if(index == 2)return 4;
		else if(index == 3)return 5;
		else return 6;
	}
	public final int getInputAsInt() {
		// Because 0 is the fallback result, the caller cannot tell an entered "0" apart from
		// unparseable text such as "", "12a" or " 5".
		int value = 0;
		try {
			// Leading zeros parse normally, so "0042" gives 42, and since every field uses
			// TextField.ANY a leading minus sign can be typed, so "-7" gives -7.
			value = Integer.parseInt(inputField.getString());
		} catch (final Exception e) {
		}
		return value;
	}
	public final String getSecondInput()
	{
		// Valid only for modes 24 and 29, the only modes that create the second field.
		return secondInputField.getString();
	}
	public final void setSecondInput(final String content)
	{
		// Applies the same null rule as setInput to the second field.
		if(content != null)secondInputField.setString(content);
	}
}
