package unnamed;

/**
 * Suhk: like "CU", the code shows nothing of it but its name.
 */
public final class SuhkHandler extends ServerStateHandler {
}
