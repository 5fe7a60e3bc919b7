/*
 * States of a run step with power-of-two codes, decoded by Set from database values.
 */
package veltefen.common.flow;

public enum StepType {
    New(1), Todo(2), Hang(4), Next(8), Back(16), Skip(32);

    public int Int;

    StepType(int value) {
        Int = value;
    }

    /**
     * Only the six exact codes map to constants. Anything else, such as 0 or a sum like 3, gives
     * null.
     */
    public static StepType Set(int value) {
        switch (value) {
            case 1:
                return New;
            case 2:
                return Todo;
            case 4:
                return Hang;
            case 8:
                return Next;
            case 16:
                return Back;
            case 32:
                return Skip;
            default:
                return null;
        }
    }
}
