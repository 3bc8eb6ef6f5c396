package unnamed;

/**
 * The admin command "SAFL": like "TAU", the code shows nothing of it but its name.
 */
public class SetFilterListHandler extends TimeAutoUpdateHandler {
}
