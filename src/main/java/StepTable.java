public final class StepTable {
    public static int[] stepValues = { 0, 0, 1 };
}
