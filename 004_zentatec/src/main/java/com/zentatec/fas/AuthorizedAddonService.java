package com.zentatec.fas;

/** <P>Marks a service as "auth required". i.e. the connected client must
    authenticate to this service prior to being able to use it.</P> */

interface AuthorizedAddonService {
}
