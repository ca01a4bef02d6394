// Stand-in for JEI 15's IRecipeSlotsView (the mod only passes it along).
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
