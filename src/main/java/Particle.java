/**
 * Holds the motion and appearance values of a single particle. The constructor starts age at 0,
 * picks an angle from MathUtil.randomRange(1, 359), and sets dx and dy to a random factor times
 * GameScreen's sine and cosine of that angle. It also draws radius, radiusStep, imageTicks and
 * imageSet at random.
 */
public final class Particle {

    int dx;
    int dy;
    int radius;
    int angle;
    int radiusStep;
    int imageTicks;
    int age;
    int image;
    int imageSet;

    public Particle() {
        this.age = 0;
        MathUtil.randomRange(1, 3); // return value discarded
        MathUtil.randomRange(1, 3); // return value discarded
        this.angle = MathUtil.randomRange(1, 359);
        this.dx = MathUtil.randomRange(1, 3) * GameScreen.getSine(this.angle);
        this.dy = MathUtil.randomRange(1, 3) * GameScreen.getCosine(this.angle);
        this.radius = MathUtil.randomRange(1, 5);
        this.radiusStep = MathUtil.randomRange(1, 5);
        this.imageTicks = MathUtil.randomRange(3, 7);
        this.imageSet = MathUtil.randomRange(0, 1);
    }
}
