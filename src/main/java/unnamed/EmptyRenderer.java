/*
 * A renderer that draws nothing: each render call only marks its output complete, and one shared
 * instance is built with arguments 0, 0 and 3.
 */
package unnamed;

public final class EmptyRenderer extends Renderer {
    public static final EmptyRenderer INSTANCE = new EmptyRenderer(0, 0, 3);

    @Override // unnamed.Renderer
    public final void render(RenderContext context, DrawTarget target, RenderOutput output, RenderParams params, ItemSource itemSource) {
        output.complete();
    }

    public EmptyRenderer(int first, int second, int third) {
        super(first, second, third);
    }
}
