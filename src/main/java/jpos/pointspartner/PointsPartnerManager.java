package jpos.pointspartner;
public class PointsPartnerManager  {}
