/**
 * ninjamidp only constructs this class and keeps it in glass_run; it holds nothing.
 */
public class GEvenSel {
}
