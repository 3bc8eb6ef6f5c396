package unnamed;

import java.io.File;

import org.apache.asyncweb.common.HttpRequest;

import com.alsara.jchat.ChatServer;

/**
 * Stores a file sent to a group whose file transfer is on (?g=group), as
 * path/group/name, for filetransfer.download.
 */
public final class FileTransferUploadHandler extends UploadHandler {
	public FileTransferUploadHandler(String path, int maxSize) {
		super(new MultipartParser(), new LimitPolicy(maxSize), path);
	}

	@Override
	protected final boolean acceptsRequest(HttpRequest request) {
		ChatGroup group = request.getParameter("g") == null ? null : ChatGroup.findGroup(request.getParameter("g").trim());
		return group != null && group.getFileTransferInfo().isEnabled();
	}

	@Override
	protected final String buildFilePath(HttpRequest request, UploadedFile context) {
		String folder = this.dataPath + ChatServer.fileSeparator + request.getParameter("g").trim();
		ensureDataDirectory(folder);
		return folder + ChatServer.fileSeparator + new File(context.getFileName()).getName();
	}

	@Override
	protected final boolean acceptsType(HttpRequest request, UploadedFile context) {
		return true;
	}
}
