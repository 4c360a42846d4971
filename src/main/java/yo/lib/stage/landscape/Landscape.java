package yo.lib.stage.landscape;

/**
 * A landscape shown by the app; LandscapeInfo names its class.
 */
public class Landscape {
}
