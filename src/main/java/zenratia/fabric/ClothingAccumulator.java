package zenratia.fabric;

/**
 *  A sizeX by sizeY grid of swatch stacks: each x, y holds its swatch cell
 *  values (FabricUtils) from layer 0 at the bottom up to the top.
 */
public interface ClothingAccumulator {

    /**
     *  Puts the value on top of the stack; returns it, or 0 when the stack is full.
     */
    int addValue( int x, int y, int value );

    /**
     *  Takes the bottom value out of the stack; returns it, or 0 when the stack is empty.
     */
    int deleteValue( int x, int y );

    /**
     *  Returns the number of values in the stack.
     */
    int getLayer( int x, int y );

    int getSizeX();

    int getSizeY();

    /**
     *  Returns the top value of the stack, or 0 when it is empty.
     */
    int getTopValue( int x, int y );

    int getValue( int x, int y, int layer );

    /**
     *  Puts the value at the bottom of the stack; returns it, or 0 when the stack is full.
     */
    int insertValue( int x, int y, int value );

    /**
     *  Takes the top value off the stack; returns it, or 0 when the stack is empty.
     */
    int removeSwatch( int x, int y );
}
