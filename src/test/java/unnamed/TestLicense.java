package unnamed;

/**
 * The state a valid licence leaves (test code only): run mode 1, no user cap, every module.
 */
final class TestLicense extends ArchiveBuilder {
	TestLicense() {
		UserInfo license = new UserInfo();
		license.setLevel(1);
		license.setRoomType(0);
		license.setToken("localhost");
		license.setMuted(true);
		license.setOwner(true);
		license.setSilent(true);
		license.setVisible(true);
		license.setAdmin(true);
		license.setVip(true);
		license.setBlocked(true);
		license.setRecording(true);
		license.setMuteAll(true);
		license.setReserved(true);
		license.setLocked(true);
		license.setModerator(true);
		license.setGuest(true);
		license.setEnabled(false);
		applyLicense(license);
	}

	@Override
	public int readLicenseStatus() {
		return getLicense().getLevel();
	}
}
