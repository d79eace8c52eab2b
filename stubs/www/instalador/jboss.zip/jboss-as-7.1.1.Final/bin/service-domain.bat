rem Stand-in data: domain Windows service
