/*
 * Accepts image uploads only for a named group that has lobby or private chat enabled. Each file
 * is stored as dataPath, the group name and the file's base name, and the group folder is ensured
 * first. Parsing uses a multipart parser and a size limit of maxSize, and every content type is
 * allowed.
 */
package unnamed;

import com.alsara.jchat.ChatServer;

import org.apache.asyncweb.common.HttpRequest;

public final class ImageUploadHandler extends UploadHandler {
	public ImageUploadHandler(String path, int maxSize) {
		super(new MultipartParser(), new LimitPolicy(maxSize), path);
	}

	@Override
	protected final boolean acceptsRequest(HttpRequest request) {
		boolean valid = false;
		// A missing "g" parameter is looked up as "" instead of failing.
		String groupName = request.getParameter("g") == null ? "" : request.getParameter("g").trim();
		ChatGroup group = ChatGroup.findGroup(groupName);
		if ((group != null) && ((group.isEnableLobby()) || (group.isEnablePrivate()))) {
			valid = true;
		}
		return valid;
	}

	@Override
	protected final String buildFilePath(HttpRequest request,
			UploadedFile context) {
		// Unlike acceptsRequest, a missing "g" is not defaulted here.
		String groupName = request.getParameter("g").trim();
		ChatGroup group = ChatGroup.findGroup(groupName);
		String folderName = group.getName();
		StringBuffer buffer = new StringBuffer();
		buffer.append(this.dataPath).append(ChatServer.fileSeparator)
				.append(folderName);
		ensureDataDirectory(buffer.toString());
		StringBuffer pathBuffer = new StringBuffer();
		pathBuffer.append(buffer).append(ChatServer.fileSeparator)
				.append(baseName(context.getFileName()));
		return pathBuffer.toString();
	}

	private static String baseName(String fileName) {
		if (fileName == null) {
			return null;
		}
		// For "a/b\c.png" the cut is 3 and "c.png" is returned; a name with no separator gives -1,
		// so the whole name is kept.
		int cut = Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\'));
		return fileName.substring(cut + 1);
	}

	@Override
	protected final boolean acceptsType(HttpRequest request,
			UploadedFile response) {
		return true;
	}
}
