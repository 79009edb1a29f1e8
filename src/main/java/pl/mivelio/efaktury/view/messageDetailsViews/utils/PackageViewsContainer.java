/*
 * Builds a new PackageViewElement for a requested kind of row, chosen either by a PackageViewType
 * constant or by the element's class object. Both static lookups resolve to the same nine nested
 * subclasses. Each subclass only fixes the layout resource and the container, label and value view
 * ids that it hands to the PackageViewElement constructor. No state is kept, so each call returns
 * a new element bound to the given context.
 */
package pl.mivelio.efaktury.view.messageDetailsViews.utils;

import android.content.Context;

import pl.mivelio.efaktury.R;
import pl.mivelio.efaktury.view.messageDetailsViews.PackageViewElement;

public class PackageViewsContainer {

    /**
     * Maps each enum constant to its subclass with a switch. A null type throws
     * NullPointerException before any case is reached, because switching on a null enum does so.
     * The default branch only fires for a constant added to PackageViewType without a case here,
     * so a new type needs a case, a class branch below and a nested subclass.
     */
    public static PackageViewElement getElementByType(PackageViewType type, Context context) {
        PackageViewElement element;
        switch (type) {
            case SECTION:
                element = new SectionViewElement(context);
                break;
            case LEVEL1:
                element = new Level1ViewElement(context);
                break;
            case LEVEL1_BOLD:
                element = new Level1BoldLabelViewElement(context);
                break;
            case LEVEL1_BULLET:
                element = new Level1BulletViewElement(context);
                break;
            case LEVEL1_BOLD_TEXT:
                element = new Level1BoldTextViewElement(context);
                break;
            case LEVEL2_ONLY_VALUE:
                element = new Level2OnlyValueViewElement(context);
                break;
            case LEVEL2:
                element = new Level2ViewElement(context);
                break;
            case SEPARATOR:
                element = new SeparatorViewElement(context);
                break;
            case EMPTY_SEPARATOR:
                element = new EmptySeparatorViewElement(context);
                break;
            default:
                throw new IllegalArgumentException("Unknown package view type");
        }

        return element;
    }

    /**
     * Compares the class object with equals, so only the nine exact classes match; a subclass of,
     * for example, Level2ViewElement falls through to the IllegalArgumentException, and a null
     * class throws NullPointerException at the first comparison. The result is typed
     * PackageViewElement, not T, so callers cast if they need the concrete type.
     */
    public static <T extends PackageViewElement> PackageViewElement getElementByType(Class<T> viewElementClass, Context context) {

        if (viewElementClass.equals(SectionViewElement.class)) {
            return new SectionViewElement(context);
        } else if (viewElementClass.equals(Level1ViewElement.class)) {
            return new Level1ViewElement(context);
        } else if (viewElementClass.equals(Level1BoldLabelViewElement.class)) {
            return new Level1BoldLabelViewElement(context);
        } else if (viewElementClass.equals(Level1BulletViewElement.class)) {
            return new Level1BulletViewElement(context);
        } else if (viewElementClass.equals(Level1BoldTextViewElement.class)) {
            return new Level1BoldTextViewElement(context);
        } else if (viewElementClass.equals(Level2OnlyValueViewElement.class)) {
            return new Level2OnlyValueViewElement(context);
        } else if (viewElementClass.equals(Level2ViewElement.class)) {
            return new Level2ViewElement(context);
        } else if (viewElementClass.equals(SeparatorViewElement.class)) {
            return new SeparatorViewElement(context);
        } else if (viewElementClass.equals(EmptySeparatorViewElement.class)) {
            return new EmptySeparatorViewElement(context);
        } else {
            throw new IllegalArgumentException("Provided view Element class not exists");
        }

    }


    /**
     * Sets container and label ids but passes 0 as the value id, and 0 is never a valid Android
     * resource id.
     */
    public static class SectionViewElement extends PackageViewElement {

        public SectionViewElement(Context context) {
            super(context, R.layout.package_element_section, R.id.element_container, R.id.label, 0);
        }
    }

    public static class Level1ViewElement extends PackageViewElement {

        public Level1ViewElement(Context context) {
            super(context, R.layout.package_element_level1, R.id.element_container, R.id.label, R.id.value);
        }
    }

    /**
     * Uses the same ids as Level1ViewElement; only the layout resource differs.
     */
    public static class Level1BoldLabelViewElement extends PackageViewElement {

        public Level1BoldLabelViewElement(Context context) {
            super(context, R.layout.package_bold_label_element_level1, R.id.element_container, R.id.label, R.id.value);
        }
    }

    /**
     * Passes 0 for the label id, so only container and value ids are set;
     * Level1BoldTextViewElement and Level2OnlyValueViewElement do the same with their own layouts.
     */
    public static class Level1BulletViewElement extends PackageViewElement {

        public Level1BulletViewElement(Context context) {
            super(context, R.layout.package_bullet_element_level1, R.id.element_container, 0, R.id.value);
        }
    }

    public static class Level1BoldTextViewElement extends PackageViewElement {
        public Level1BoldTextViewElement(Context context) {
            super(context, R.layout.package_element_bold_level1, R.id.element_container, 0, R.id.value);
        }
    }

    public static class Level2OnlyValueViewElement extends PackageViewElement {
        public Level2OnlyValueViewElement(Context context) {
            super(context, R.layout.package_level2_only_value_view_element, R.id.element_container, 0, R.id.value);
        }
    }

    /**
     * Like Level1ViewElement, sets container, label and value ids, with the
     * package_level2_view_element layout.
     */
    public static class Level2ViewElement extends PackageViewElement {
        public Level2ViewElement(Context context) {
            super(context, R.layout.package_level2_view_element, R.id.element_container, R.id.label, R.id.value);
        }
    }

    /**
     * Passes 0 for container, label and value ids, so the element carries only its layout;
     * EmptySeparatorViewElement differs only by layout.
     */
    public static class SeparatorViewElement extends PackageViewElement {
        public SeparatorViewElement(Context context) {
            super(context, R.layout.package_element_separator, 0, 0, 0);
        }
    }

    public static class EmptySeparatorViewElement extends PackageViewElement {
        public EmptySeparatorViewElement(Context context) {
            super(context, R.layout.package_element_empty_separator, 0, 0, 0);
        }
    }
}
