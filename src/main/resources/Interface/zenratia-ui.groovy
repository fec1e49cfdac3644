// The "paper" style: dark ink on paper-coloured windows.
//
// Lemur gives a default layout only to ids ending in "container", so the
// window-like ids that are made without a layout get one here.

import com.simsilica.lemur.*;
import com.simsilica.lemur.component.*;

def ink = color(0.2, 0.15, 0.1, 1)
def paperTexture = texture(name:"/Interface/paper.jpg", generateMips:false)

def paper = new QuadBackgroundComponent(color(1, 1, 1, 1))
paper.texture = paperTexture

selector( "paper" ) {
    font = font("Interface/Fonts/Default.fnt")
    fontSize = 16
}

selector( "label", "paper" ) {
    color = ink
    insets = new Insets3f( 2, 2, 2, 2 )
}

selector( "container", "paper" ) {
    background = null
}

selector( "window", "paper" ) {
    layout = new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)
    background = paper.clone()
    insets = new Insets3f( 10, 10, 10, 10 )
}

selector( "window.title", "paper" ) {
    color = color(0.35, 0.1, 0.05, 1)
    fontSize = 24
    textHAlignment = HAlignment.Center
    insets = new Insets3f( 2, 2, 8, 2 )
}

selector( "popup", "paper" ) {
    layout = new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)
    background = paper.clone()
    insets = new Insets3f( 5, 5, 5, 5 )
}

selector( "help.window", "paper" ) {
    background = paper.clone()
    background.setColor(color(1, 1, 1, 0.8))
    insets = new Insets3f( 5, 5, 5, 5 )
}

selector( "help.label", "paper" ) {
    fontSize = 14
}

selector( "help.tips.label", "paper" ) {
    fontSize = 14
}

selector( "button", "paper" ) {
    background = new QuadBackgroundComponent(color(0.55, 0.4, 0.25, 0.3))
    color = ink
    highlightColor = color(0.6, 0.2, 0.05, 1)
    focusColor = color(0.45, 0.15, 0.05, 1)
    textHAlignment = HAlignment.Center
    insets = new Insets3f( 3, 3, 3, 3 )
}

selector( "slider", "paper" ) {
    background = new QuadBackgroundComponent(color(0.55, 0.4, 0.25, 0.2))
    insets = new Insets3f( 1, 3, 1, 2 )
}

selector( "slider.thumb.button", "paper" ) {
    text = "[]"
}

selector( "slider.left.button", "paper" ) {
    text = "-"
}

selector( "slider.right.button", "paper" ) {
    text = "+"
}

selector( "checkbox", "paper" ) {
    def on = new IconComponent( "/com/simsilica/lemur/icons/Glass-check-on.png", 1f, 0, 0, 1f, false )
    on.setColor(color(0.6, 0.2, 0.05, 1))
    on.setMargin(5, 0)
    def off = new IconComponent( "/com/simsilica/lemur/icons/Glass-check-off.png", 1f, 0, 0, 1f, false )
    off.setColor(color(0.2, 0.15, 0.1, 0.4))
    off.setMargin(5, 0)
    onView = on
    offView = off
    color = ink
}

selector( "textField", "paper" ) {
    background = new QuadBackgroundComponent(color(1, 0.98, 0.92, 1))
    color = ink
    insets = new Insets3f( 2, 2, 2, 2 )
}

selector( "list.container", "paper" ) {
    background = new QuadBackgroundComponent(color(1, 0.98, 0.92, 0.5))
}

selector( "list.item", "paper" ) {
    background = null
    color = ink
    textHAlignment = HAlignment.Left
}

selector( "selector.item", "paper" ) {
    color = ink
}

selector( "list.selector", "paper" ) {
    background = new QuadBackgroundComponent(color(0.55, 0.4, 0.25, 0.4))
}

selector( "worldList.value", "paper" ) {
    color = color(0.1, 0.15, 0.35, 1)
}

selector( "optionPanel", "paper" ) {
    background = paper.clone()
    insets = new Insets3f( 10, 10, 10, 10 )
}

selector( "optionPanel.title.label", "paper" ) {
    color = color(0.35, 0.1, 0.05, 1)
    fontSize = 20
}

selector( "map.preview.container", "paper" ) {
    background = null
}

selector( "map.legend.window", "paper" ) {
    layout = new SpringGridLayout(Axis.Y, Axis.X, FillMode.Even, FillMode.Last)
    background = paper.clone()
    background.setColor(color(1, 1, 1, 0.8))
    insets = new Insets3f( 3, 3, 3, 3 )
}

selector( "map.legend.label", "paper" ) {
    fontSize = 12
}
