/*
 * Progress callbacks from RouteFinder: the route count, each route's start and finish, then the
 * end of the run.
 */
package com.dalvinia.net.http.client;

public interface RouteFinderListener
{
    void started(int totalRoutes);
    void finished();

    void startingRouteCheck(HttpRoute current_route);
    void finishedRouteCheck(HttpRoute current_route);
}
