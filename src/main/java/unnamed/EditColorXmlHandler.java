package unnamed;

/**
 * The color twin of EditSkinXmlHandler: an admin changes the colors (color.xml) of the skin "n".
 */
public class EditColorXmlHandler extends EditSkinXmlHandler {

	public EditColorXmlHandler() {
		super("skin color");
	}

	protected AbstractSettings store(ChatGroup room) {
		return room.getColorStore();
	}

	protected boolean save(ChatGroup room, String skinName, Message skin) {
		Message currentColors = room.getColorStore().readColorFile(skinName);
		currentColors = room.getColorStore().merge(skin, currentColors, true);
		if (room.getColorStore().saveColor(skinName, currentColors)){
			if (room.getColorStore().getCachedColor(skinName)!=null){
				room.getColorStore().loadColor(skinName, false);
			}
			return true;
		}
		return false;
	}
}
