/*
 * A one-argument function over a shared LayerState, whose behavior is chosen by a kind byte. Kind
 * 0 marks the layer invalidated and fires its invalidation callback. Any other kind draws the
 * layer's draw block into a draw area under the layer's scale.
 */
package unnamed;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class FlingAction implements Function1<Object, Object> {
    public final byte kind;
    public final LayerState state;

    public FlingAction(LayerState layerState, byte kind) {
        this.kind = kind;
        this.state = layerState;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        LayerState layer = this.state;
        switch (kind) {
            case 0:
                layer.invalidated = true;
                layer.onInvalidate.invoke();
                return unit;
            default:
                DrawArea area = (DrawArea) obj;
                DrawBlock drawBlock = layer.drawBlock;
                float scaleX = layer.scaleX;
                float scaleY = layer.scaleY;
                DrawingContext drawContext = area.drawContext();
                long size = drawContext.getSize();
                // The size is read before the save, and restoreCanvas runs with it on both the
                // normal and the throwing path, so it pairs with this save even when the draw
                // block fails.
                drawContext.getCanvas().save();
                try {
                    drawContext.transform.scale(scaleX, scaleY, 0L);
                    drawBlock.draw(area);
                    SharedUtils.restoreCanvas(drawContext, size);
                    return unit;
                } catch (Throwable th) {
                    SharedUtils.restoreCanvas(drawContext, size);
                    throw th;
                }
        }
    }
}
