package zenratia.client.view.object;


/**
 * SKELETON generated from GAPS.md.
 */
public interface Model {


}
