package com.garleto.googleurlshortener;

/**
 * The styleable attribute arrays that custom views and fragments read from XML. Each array's
 * index order is the one its reader expects (see res/values/attrs.xml).
 */
public final class StyleIds {

    private StyleIds() {
    }

    public static final class Styleable {
        public static final int[] AspectRatioLayout = R.styleable.AspectRatioLayout;
        public static final int[] BarChart = R.styleable.BarChart;
        public static final int[] CardFooterExpandCollapseView = R.styleable.CardFooterExpandCollapseView;
        public static final int[] GusLinearLayout = R.styleable.GusLinearLayout;
        public static final int[] GusSpinner = R.styleable.GusSpinner;
        public static final int[] RoundedCornerImageView = R.styleable.RoundedCornerImageView;
        public static final int[] UrlListFragment = R.styleable.UrlListFragment;

        private Styleable() {
        }
    }
}
