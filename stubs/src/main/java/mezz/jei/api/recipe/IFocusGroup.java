// Stand-in for JEI 15's IFocusGroup (the mod only passes it along).
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
