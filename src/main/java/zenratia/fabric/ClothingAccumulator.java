package zenratia.fabric;


/**
 * SKELETON generated from GAPS.md.
 */
public interface ClothingAccumulator {

    int addValue(int arg0, int arg1, int arg2);

    int deleteValue(int arg0, int arg1);

    int getLayer(int arg0, int arg1);

    int getSizeX();

    int getSizeY();

    int getTopValue(int arg0, int arg1);

    int getValue(int arg0, int arg1, int arg2);

    int insertValue(int arg0, int arg1, int arg2);

    int removeSwatch(int arg0, int arg1);
}
